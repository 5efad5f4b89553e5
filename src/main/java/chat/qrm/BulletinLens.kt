package chat.qrm

/** Feed layout. */
enum class BulletinLens { List, Map }
