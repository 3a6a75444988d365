/*
 * Room entity for one create_users row, holding invitation, credential, profile and group fields,
 * plus a factory for a blank value.
 */
package com.taltaza.io.data.db.models.create_account

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.taltaza.io.models.GroupItem
import java.util.Date

@Entity(tableName = "create_users")
data class CreateUser(
    @PrimaryKey(autoGenerate = true)
    var id: Long,
    var invitationCode: String,
    var email: String,
    var password: String,
    var firstName: String,
    var lastName: String,
    var imageUrl: String,
    var firstDay: Date,
    var selectedGroupIds: List<GroupItem>?,
    var strongPassword: Boolean,
    var shouldAskFirstDay: Boolean,
    var isSingleInvite: Boolean,
) {
    companion object {
        /**
         * Id 0 lets Room generate a key on insert. Strings start empty, firstDay is the current
         * time, the group list is empty and all three flags are false.
         */
        fun emptyUser() =
            CreateUser(
                0,
                "",
                "",
                "",
                "",
                "",
                "",
                Date(),
                listOf(),
                false,
                false,
                false
            )
    }
}
