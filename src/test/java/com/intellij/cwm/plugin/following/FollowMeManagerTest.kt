/*
 * Exercises the follow manager on a stub project: users joining and leaving through nested
 * lifetimes, follow links and their retargeting balloon, and CodeWithMeColors' bucket choice. Test
 * bodies run inside invokeAndWait because the manager checks for the event dispatch thread.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.platform.util.lifetime
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.swing.SwingUtilities

class FollowMeManagerTest {
  /**
   * JUnit builds one instance per test, so each test opens its own project for close to shut.
   */
  private val project = ProjectManager.getInstance().openProject("following")
  private val manager = FollowMeManager.getInstance(project)
  private val host = ClientId.localId
  private val alice = ClientId("alice")
  private val bob = ClientId("bob")
  private val carol = ClientId("carol")

  /**
   * The user's display name is the id's value; terminating the returned lifetime unregisters the
   * user.
   */
  private fun join(clientId: ClientId) = project.lifetime.createNested().also { manager.registerUser(it, clientId, clientId.value) }

  @AfterEach
  fun close() = ProjectManager.getInstance().closeProject(project)

  @Test
  fun users() = SwingUtilities.invokeAndWait {
    val aliceLifetime = join(alice)
    val bobLifetime = join(bob)
    assertEquals(listOf(0, 1, 5), manager.users.values.map { it.colorBucket })
    assertTrue(manager.getUserProperties(RdUserId("alice"))!!.connected.value)
    assertEquals(setOf(host, alice, bob), manager.connectedUsers.keys)
    assertThrows<IllegalStateException> { manager.getUser(carol) }
    assertTrue(manager.sessionEnabled.value)
    manager.registerFollower(alice, bob)
    manager.registerFollower(bob, alice)
    // Ending alice's lifetime removes her user, her properties and every follow link she was part
    // of, in either direction.
    aliceLifetime.terminate()
    assertEquals(setOf(host, bob), manager.users.keys)
    assertNull(manager.getUserProperties(RdUserId("alice")))
    assertTrue(manager.followers.isEmpty())
    val carolLifetime = join(carol)
    // Bucket 1 was alice's and is free again.
    assertEquals(1, manager.getUser(carol).colorBucket)
    bobLifetime.terminate()
    carolLifetime.terminate()
    assertFalse(manager.sessionEnabled.value)
  }

  @Test
  fun following() = SwingUtilities.invokeAndWait {
    val balloons = mutableListOf<Notification>()
    project.messageBus.subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) { balloons.add(notification) }
    })
    join(alice)
    join(bob)
    manager.registerFollower(alice, host)
    // Now bob follows alice while alice follows host, so bob is moved onto host and one
    // retargeting balloon goes out.
    manager.registerFollower(bob, alice)
    assertTrue(manager.isFollowing(bob, host))
    assertTrue(balloons.single().displayId in BalloonIdsHolder.getExtensions().flatMap { it.getBalloonIds() })
    manager.registerFollower(host, alice)
    assertTrue(manager.isFullSyncBetweenHostAndClient(alice))
    // bob counts as host's follower directly, and getFollowersWithoutHost(alice) is empty because
    // her only follower is host.
    assertEquals(listOf(alice, bob), manager.getFollowersWithoutHost(host))
    assertEquals(listOf(host), manager.getFollowers(alice))
    assertTrue(manager.getFollowersWithoutHost(alice).isEmpty())
    manager.unregisterFollower(bob)
    assertFalse(manager.followers.containsKey(bob))
  }

  @Test
  fun `colour buckets`() {
    // kim hashes to 7: that bucket is free in the first case, so it is kept; with 7 and 0 taken
    // the search runs 7, 0, 1; with all eight taken it falls back to 7.
    assertEquals(7, CodeWithMeColors.calculateColorBucketForUser("kim", listOf(0, 1)))
    assertEquals(1, CodeWithMeColors.calculateColorBucketForUser("kim", listOf(7, 0)))
    assertEquals(7, CodeWithMeColors.calculateColorBucketForUser("kim", (0..7).toList()))
  }
}
