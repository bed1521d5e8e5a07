/*
 * Lists five named tabs plus Hidden, in declaration order.
 */
package uk.co.mivelia.companion

enum class Tab {
    Clock, Messages, Draw, Images, Setup,
    Hidden,
}
