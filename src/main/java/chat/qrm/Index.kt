/*
 * Holds a fixed list with one node address string. Nothing in this object reads or checks it.
 */
package chat.qrm

internal object Index {
  val nodes: List<String> = listOf(
    "/dns4/relay.peers.example/udp/4387/quic-v1/p2p/12D3KooWDEZFngcEzBKFhgWBGxZBTCivMWDXUQgdsHCyujsuqbfr/p2p-circuit/p2p/12D3KooWCsUeKwzMda34KxrKcE55TXaoj7jbfmbAGaU8UdPFztye"
  )
}
