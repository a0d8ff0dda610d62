/*
 * checkout places the order for the request's user and answers with an ok Response.
 */
package shop.web

class Api(private val orders: Orders) {
    fun checkout(request: Request): Response {
        val userId = request.user
        val order = orders.placeOrder(userId, request.total)
        return Response.ok(order)
    }
}
