package com.renvovel.core.model

/** A connection profile: the hops the tunnel goes through and the DNS server used inside it. */
data class Profile(
    val id: String,
    val name: String,
    val hops: List<ServerHop>,
    val dns: String,
)
