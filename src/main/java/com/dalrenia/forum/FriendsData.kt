/*
 * Holds two FriendItem lists, friends and requests, and either may be null.
 */
package com.dalrenia.forum

data class FriendsData(val friends: List<FriendItem>?, val requests: List<FriendItem>?)
