package ai.belmetor.library.networkv2.connection

/** The network layer's settings from the features response. */
object NetworkConfig {
    /** Handles the features response's TCP connection reuse percentage. */
    @JvmStatic
    val tcpConnectionReuseConfig: TcpConnectionReuseConfig by lazy { TcpConnectionReuseConfig() }

    /** Whether connections are left open after a response so their sockets can be pooled. */
    @JvmStatic
    fun isTcpConnectionReuseEnabled(): Boolean = tcpConnectionReuseConfig.isReuseEnabled
}
