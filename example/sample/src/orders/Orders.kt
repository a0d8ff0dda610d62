/*
 * Places an order: refuses a non-positive total, loads the user through Repo, then returns the
 * saved order.
 */
package shop.orders

class Orders(private val repo: Repo) {
    fun placeOrder(userId: String, total: Int): Order {
        // check the input
        if (total <= 0) throw IllegalArgumentException("total")

        val user = repo.findUser(userId)
        val order = repo.save(Order(user, total))

        return order
    }
}
