/*
 * Defines the Room database that stores chat-list and message entities. It hands out one shared
 * instance, built lazily from the application context under a lock with a volatile check.
 */
package com.alvetec.app

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [PrivateChatListEntity::class, PrivateChatMessageEntity::class],
    version = 2,
    exportSchema = false
)
abstract class PrivateChatsDatabase : RoomDatabase() {
    abstract fun privateChatListDao(): PrivateChatListDao
    abstract fun privateChatMessageDao(): PrivateChatMessageDao

    companion object {
        private const val DATABASE_NAME = "private_chats.db"

        @Volatile
        private var instance: PrivateChatsDatabase? = null

        fun getInstance(context: Context): PrivateChatsDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    PrivateChatsDatabase::class.java,
                    DATABASE_NAME
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
        }
    }
}
