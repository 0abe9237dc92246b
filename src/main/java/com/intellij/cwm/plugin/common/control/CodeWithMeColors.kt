/*
 * Assigns each user name one of eight colour buckets.
 */
package com.intellij.cwm.plugin.common.control

object CodeWithMeColors {
  private const val COLOR_BUCKETS_COUNT = 8

  /**
   * The first free bucket from the one the name hashes to, wrapping round; the hashed one when all are occupied.
   */
  fun calculateColorBucketForUser(userName: String, occupiedBuckets: List<Int>): Int {
    // floorMod keeps negative hash codes in the range 0 to 7.
    val hashed = Math.floorMod(userName.hashCode(), COLOR_BUCKETS_COUNT)
    // For a name hashing to 7 with buckets 7 and 0 taken, this tries 7, 0 and then 1, and returns
    // 1.
    return (0 until COLOR_BUCKETS_COUNT)
             .map { (hashed + it) % COLOR_BUCKETS_COUNT }
             .firstOrNull { it !in occupiedBuckets } ?: hashed
  }
}
