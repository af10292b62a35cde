package com.ixdavan.airlertliveboard.data

/** One page of board messages or outbound logs; total is the server's count when it sends one. */
data class MessagesPage(
    val messages: List<LiveMessage>,
    val total: Int,
)
