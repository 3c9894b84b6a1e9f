/*
 * Names the three bottom bar sections that BottomNavModule highlights and navigates.
 */
package com.alvetec.app

enum class BottomNavSection {
    SHOPS,
    CHATS,
    CONTACTS,
}
