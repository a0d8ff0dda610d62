/*
 * Checks that placeOrder refuses a zero total with IllegalArgumentException.
 */
package shop.orders

class OrdersTest {
    fun `a zero total is refused`() {
        assertThrows<IllegalArgumentException> { Orders(FakeRepo()).placeOrder("7", 0) }
    }
}
