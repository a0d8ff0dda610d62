/*
 * Finds users and saves orders through Database; a saved order comes back copied with its new id.
 */
package shop.orders

class Repo(private val db: Database) {
    fun findUser(id: String): User =
        db.query("SELECT * FROM users WHERE id = ?", id).single().toUser()

    fun save(order: Order): Order {
        val id = db.insert("orders", order.user.id, order.total)
        return order.copy(id = id)
    }
}
