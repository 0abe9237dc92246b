// Host stand-in: the remote-session protocol's user model, plain data.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties {
  val connected = Property(false)
}
