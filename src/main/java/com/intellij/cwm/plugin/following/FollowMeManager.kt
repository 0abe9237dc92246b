/*
 * Keeps reactive maps of session users, their per-user properties and who follows whom, all
 * mutated on a thread that subclasses check through assertIsDispatchThread. registerUser adds a
 * user model and a color bucket, and builds properties whose connected flag mirrors the matching
 * connectable user. When the registration lifetime ends, it removes that state and the follow
 * links to and from the user. connectableUsers is derived from users through flowInto, and
 * sessionEnabled turns true once any non-local client is present. registerFollower records follow
 * links, collapses one level of chaining and reports it through onFollowingRetargeted, while the
 * query methods only read the followers map.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * A central manager service to orchestrate follow and follow-me sessions
 */
abstract class FollowMeManager(
  private val lifetime: Lifetime,
) {
  companion object {
    /**
     * Resolves the project-level service registered for this abstract type, so the concrete
     * subclass comes from the service registration.
     */
    fun getInstance(project: Project): FollowMeManager {
      return project.service()
    }

    // Strings are stored encrypted; each one is decoded on first use and cached.
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(33).also { strings ->
      val count = unpackStrings("", 8, 107, strings, 0)
      // The second call starts at the slot count the first call returned, so its chunks are stored
      // after the first call's chunks.
      unpackStrings("", 13, 118, strings, count)
    }

    /**
     * Cache parallel to encodedStrings by slot; a null entry means that slot has not been decoded
     * yet.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(33)

    private val LOG = logger<FollowMeManager>()

    // Splits length-prefixed chunks out of the packed data and stores them into the target from the start slot on.
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // Empty data leaves the target untouched and returns start, so a following call writes from
      // that same slot.
      if (data.isEmpty()) return start
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          // The mask cycles with period 7 over each chunk's character index; for example index 9
          // gives 9 % 7 = 2, so mask 104, and the character is XORed with key xor 104.
          val mask = when (index % 7) {
            0 -> 6; 1 -> 107; 2 -> 104; 3 -> 113; 4 -> 75; 5 -> 94
            else -> 33
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        // Ends once the read position reaches or passes the end of data, returning the next free
        // slot.
        if (position >= data.length) {
          return count
        }
        // The character after each chunk carries the next chunk's length as its code and is
        // skipped before reading.
        length = data[position].code
        position++
      }
    }

    /**
     * The slot is id xor salt xor 0x421, masked to 16 bits; the result is computed on first
     * request and then served from decodedStrings.
     */
    private fun decodeString(id: Int, key: Int, salt: Int): String {
      val slot = (id xor salt xor 0x421) and 0xffff
      if (decodedStrings[slot] == null) {
        // A missing encoded entry returns an empty string without filling the cache.
        val chars = encodedStrings[slot]?.toCharArray() ?: return ""
        // The shift comes from the low byte of the first encoded character, looked up in shiftFor.
        val shift = shiftFor(chars[0].code and 0xff)
        val mixed = key xor salt
        // Two running keys come from the low and high bytes of key xor salt, each reduced by the
        // shift and wrapped into 0..255; for example a low byte of 5 with shift 7 gives -2, which
        // becomes 254.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          // Even positions use evenKey and odd positions use oddKey. After each character its key
          // is rotated right by 3 within 8 bits and XORed with the decoded character, so 0x01
          // rotates to 0x20 before the XOR.
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Maps 0..254 to byte values. Callers pass a value masked to 0..255, so 255 is the only input
     * that reaches the else branch and yields 1.
     */
    private fun shiftFor(value: Int): Int = when (value) {
      0 -> 183; 1 -> 233; 2 -> 213; 3 -> 199; 4 -> 74; 5 -> 135; 6 -> 226; 7 -> 153
      8 -> 7; 9 -> 158; 10 -> 159; 11 -> 25; 12 -> 172; 13 -> 176; 14 -> 126; 15 -> 92
      16 -> 214; 17 -> 46; 18 -> 10; 19 -> 100; 20 -> 175; 21 -> 236; 22 -> 75; 23 -> 33
      24 -> 141; 25 -> 63; 26 -> 62; 27 -> 253; 28 -> 142; 29 -> 24; 30 -> 230; 31 -> 55
      32 -> 173; 33 -> 188; 34 -> 195; 35 -> 237; 36 -> 224; 37 -> 120; 38 -> 15; 39 -> 232
      40 -> 86; 41 -> 231; 42 -> 171; 43 -> 140; 44 -> 117; 45 -> 202; 46 -> 119; 47 -> 95
      48 -> 56; 49 -> 99; 50 -> 82; 51 -> 122; 52 -> 251; 53 -> 138; 54 -> 21; 55 -> 44
      56 -> 80; 57 -> 168; 58 -> 81; 59 -> 146; 60 -> 197; 61 -> 125; 62 -> 128; 63 -> 83
      64 -> 91; 65 -> 97; 66 -> 72; 67 -> 144; 68 -> 27; 69 -> 220; 70 -> 177; 71 -> 193
      72 -> 165; 73 -> 101; 74 -> 59; 75 -> 209; 76 -> 9; 77 -> 161; 78 -> 121; 79 -> 191
      80 -> 8; 81 -> 163; 82 -> 228; 83 -> 6; 84 -> 207; 85 -> 187; 86 -> 238; 87 -> 248
      88 -> 180; 89 -> 76; 90 -> 162; 91 -> 242; 92 -> 3; 93 -> 222; 94 -> 206; 95 -> 229
      96 -> 116; 97 -> 178; 98 -> 194; 99 -> 68; 100 -> 218; 101 -> 204; 102 -> 103; 103 -> 30
      104 -> 208; 105 -> 102; 106 -> 118; 107 -> 234; 108 -> 196; 109 -> 38; 110 -> 241; 111 -> 39
      112 -> 223; 113 -> 23; 114 -> 219; 115 -> 216; 116 -> 87; 117 -> 22; 118 -> 19; 119 -> 212
      120 -> 109; 121 -> 133; 122 -> 130; 123 -> 26; 124 -> 167; 125 -> 29; 126 -> 225; 127 -> 41
      128 -> 240; 129 -> 45; 130 -> 160; 131 -> 52; 132 -> 189; 133 -> 28; 134 -> 73; 135 -> 77
      136 -> 149; 137 -> 66; 138 -> 181; 139 -> 198; 140 -> 88; 141 -> 34; 142 -> 132; 143 -> 98
      144 -> 84; 145 -> 217; 146 -> 190; 147 -> 78; 148 -> 111; 149 -> 40; 150 -> 53; 151 -> 221
      152 -> 244; 153 -> 137; 154 -> 51; 155 -> 201; 156 -> 96; 157 -> 93; 158 -> 239; 159 -> 31
      160 -> 157; 161 -> 124; 162 -> 20; 163 -> 247; 164 -> 170; 165 -> 48; 166 -> 0; 167 -> 32
      168 -> 89; 169 -> 50; 170 -> 129; 171 -> 49; 172 -> 108; 173 -> 215; 174 -> 154; 175 -> 4
      176 -> 43; 177 -> 54; 178 -> 14; 179 -> 67; 180 -> 211; 181 -> 182; 182 -> 243; 183 -> 186
      184 -> 245; 185 -> 192; 186 -> 127; 187 -> 64; 188 -> 60; 189 -> 246; 190 -> 252; 191 -> 145
      192 -> 250; 193 -> 152; 194 -> 155; 195 -> 179; 196 -> 184; 197 -> 123; 198 -> 13; 199 -> 139
      200 -> 205; 201 -> 79; 202 -> 136; 203 -> 106; 204 -> 61; 205 -> 47; 206 -> 35; 207 -> 104
      208 -> 18; 209 -> 17; 210 -> 85; 211 -> 5; 212 -> 151; 213 -> 42; 214 -> 58; 215 -> 174
      216 -> 12; 217 -> 148; 218 -> 114; 219 -> 156; 220 -> 37; 221 -> 110; 222 -> 164; 223 -> 107
      224 -> 69; 225 -> 249; 226 -> 166; 227 -> 113; 228 -> 131; 229 -> 70; 230 -> 11; 231 -> 105
      232 -> 210; 233 -> 57; 234 -> 71; 235 -> 112; 236 -> 143; 237 -> 185; 238 -> 65; 239 -> 235
      240 -> 254; 241 -> 115; 242 -> 203; 243 -> 36; 244 -> 200; 245 -> 94; 246 -> 169; 247 -> 134
      248 -> 90; 249 -> 150; 250 -> 2; 251 -> 227; 252 -> 147; 253 -> 16; 254 -> 255
      else -> 1
    }
  }

  private var nextId: Int = 0
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Key is the follower and value is the followee, so each client follows at most one other client
   * at a time.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()

  /**
   * Mirrors myUsers for the manager's lifetime, wrapping each user model with a connected property
   * that starts as true.
   */
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>().also {
    flowInto(myUsers, lifetime, it) { user ->
      ConnectableUser(user, Property(true))
    }
  }

  /**
   * Recomputed on every change to myUsers; true when any key differs from ClientId.localId, so a
   * host alone gives false.
   */
  private val mySessionEnabled = Property(false).also { enabled ->
    myUsers.advise(lifetime) { enabled.value = myUsers.keys.any { it != ClientId.localId } }
  }

  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  /**
   * A list rather than a set, so equal buckets can be held more than once, and remove releases
   * only one occurrence.
   */
  private val occupiedColorBuckets: MutableList<Int> = mutableListOf()

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers
  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * Builds a fresh snapshot on each read, filtered by the current connected value; it does not
   * track later changes.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filter { it.value.connected.value }

  /**
   * Whether any user besides the host takes part
   */
  val sessionEnabled: IPropertyView<Boolean>
    get() = mySessionEnabled

  /**
   * Keys are RdUserId values built from ClientId.value in registerUser.
   */
  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  /**
   * Maps user, who follows another client to the one, who is followed
   */
  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  /**
   * Called when [who] started to follow [whomUser] while that user already follows [transitiveFollowId],
   * so [who] now follows [transitiveFollowId] instead.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * Registers the local client under the given lifetime; registerUser asserts the id is not
   * already present, so a second call for the host trips that check.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  /**
   * Every mutator and lookup here calls this first, and each subclass decides how the thread is
   * checked.
   */
  protected abstract fun assertIsDispatchThread()

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    // The Long literal is truncated to Int and used as the salt for every message in this method.
    val stringKey = 48368973850609L.toInt()
    assertIsDispatchThread()
    val isUserAlreadyPresent = users.containsKey(clientId)
    // The duplicate check runs only when JVM assertions are enabled.
    assert(!isUserAlreadyPresent) { decodeString(-947837996, 947844242, stringKey) + clientId }
    // The bucket is chosen from the name and the buckets already taken, then recorded as taken.
    val newColorBucket: Int = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
      .also { newBucket ->
        occupiedColorBuckets.add(newBucket)
      }
    val rdUserId = RdUserId(clientId.value)

    val userProperties = RdUserProperties().also { property ->
      connectableUsers.view(lifetime) { connectableUserLifetime, event ->
        if (event.key.value != rdUserId.clientIdValue) {
          return@view
        }
        event.value.connected.flowInto(connectableUserLifetime, property.connected)
      }
    }
    // Properties are stored before the user model, so a listener reacting to the new user can
    // already find them.
    myUserProperties[rdUserId] = userProperties
    myUsers[clientId] = RdUserModel(rdUserId, userName, newColorBucket)
    LOG.debug {
      decodeString(-947837995, 947840343, stringKey) + userName +
      decodeString(-947837994, 947829267, stringKey) + clientId.value
    }

    // Undoes the registration when the lifetime ends, using the bucket and id captured above.
    lifetime.onTermination {
      val terminationKey = 109529288926149L.toInt()
      assertIsDispatchThread()
      assert(users.containsKey(clientId)) { decodeString(-967055367, -967066213, terminationKey) + clientId.value }
      LOG.debug {
        decodeString(-967055366, 967058324, terminationKey) + userName +
        decodeString(-967055365, 967054259, terminationKey) + clientId.value
      }
      // Releases one occurrence of this user's bucket so later users can take it.
      occupiedColorBuckets.remove(newColorBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(rdUserId)
      // Drops the departing user's own follow link.
      myFollowers.remove(clientId)
      // Iterates over a copy because entries are removed inside the loop; it drops every follower
      // whose followee is the departing user.
      for ((follower, followee) in followers.toList()) {
        if (followee == clientId) {
          myFollowers.remove(follower)
        }
      }
    }
  }

  /**
   * Throws IllegalStateException for an unregistered id instead of returning null.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    return users[clientId]
           ?: throw IllegalStateException(decodeString(-1380367937, -1380364190, 73154797585814L.toInt()) + clientId)
  }

  /**
   * Returns null when no properties are stored for the id.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)]
           ?: throw IllegalStateException(decodeString(-716203886, -716189070, 78661609823417L.toInt()) + clientId)
  }

  /**
   * If `who` follows `whom` then if `whom` follows someone else – `who` starts to follow this someone else.
   * Example:
   * - `host` follows `client1`
   * - `host` starts to follow `client2`
   * - `client1` starts to follow `host`
   * - state: `client1` follows `client2`
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    val stringKey = 118049983633514L.toInt()
    assertIsDispatchThread()
    // A client cannot follow itself; this too is checked only with assertions enabled.
    assert(who != whom) { decodeString(-1487463354, -1487438229, stringKey) + who }
    // Both lookups throw for unknown ids before the followers map is changed.
    val whoUser = getUser(who)
    val whomUser = getUser(whom)
    LOG.info(decodeString(-1487463355, 1487447409, stringKey) + whoUser.name +
             decodeString(-1487463356, 1487450423, stringKey) + who +
             decodeString(-1487463333, -1487444923, stringKey) + whomUser.name +
             decodeString(-1487463334, -1487440584, stringKey) + whom)
    // Reads whom's current followee before who's link is written.
    val followee: ClientId? = followers[whom]
    myFollowers.put(who, whom)
    if (followee == null) {
      return
    }
    // When whom already follows who back, the link stays who → whom and the two end up in full
    // sync.
    if (followee == who) {
      return
    }
    // Only one hop is collapsed; if the new followee follows someone else, that link is not chased
    // further.
    myFollowers.put(who, followee)
    onFollowingRetargeted(transitiveFollowId = followee, who = who, whomUser = whomUser)
  }

  /**
   * Throws for an unknown client; removing a client that follows nobody changes nothing.
   */
  fun unregisterFollower(who: ClientId) {
    val stringKey = 133787046623115L.toInt()
    assertIsDispatchThread()
    val whoUser = getUser(who)
    LOG.info(decodeString(-1184648263, -1184635523, stringKey) + whoUser.name +
             decodeString(-1184648258, -1184653186, stringKey) + who +
             decodeString(-1184648257, -1184656930, stringKey))
    myFollowers.remove(who)
  }

  @Suppress("unused")
  fun isHostFollowingClient(whom: ClientId): Boolean {
    return isFollowing(ClientId.localId, whom)
  }

  @Suppress("unused")
  fun isClientFollowingHost(who: ClientId): Boolean {
    return isFollowing(who, ClientId.localId)
  }

  /**
   * Checks only a direct link, so it returns false for unknown ids and for chains.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    return followers[who] == whom
  }

  /**
   * True only when each client directly follows the other.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    return isFollowing(ClientId.localId, client) &&
           isFollowing(client, ClientId.localId)
  }

  /**
   * Scans every entry and returns only direct followers, in map iteration order.
   */
  fun getFollowers(whom: ClientId): List<ClientId> {
    return followers
      .filter { it.value == whom }
      .map { it.key }
  }

  /**
   * Same as getFollowers with the local client id filtered out.
   */
  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filter { it != ClientId.localId }
  }
}
