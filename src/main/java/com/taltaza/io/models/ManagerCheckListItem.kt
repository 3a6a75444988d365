/*
 * Pairs a checklist item with its User, copying the wrapped item's fields into the CheckListItem
 * superclass so the pair can stand in for a plain item. Parceling writes the user followed by the
 * wrapped item, and the CREATOR reads them back in that order to rebuild the pair.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
class ManagerCheckListItem(
    val user: User,
    var checklistitem: CheckListItem
): CheckListItem(id = checklistitem.id,
     title = checklistitem.title,
     sequence = checklistitem.sequence,
     checked = checklistitem.checked,
     dueDate = checklistitem.dueDate,
     subCategoryId = checklistitem.subCategoryId
) {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        user.writeToParcel(dest,flags)
        dest.writeParcelable(checklistitem, flags)
    }

    companion object CREATOR : Parcelable.Creator<ManagerCheckListItem>{
        override fun createFromParcel(parcel: Parcel): ManagerCheckListItem {

            val user = User.CREATOR.createFromParcel(parcel)

            // The item was written with writeParcelable, so it is read with this class's loader
            // and cast to non-null.
            val checkListItem = parcel.readParcelable<CheckListItem?>(ManagerCheckListItem::class.java.classLoader) as CheckListItem

            return ManagerCheckListItem(user, checkListItem)
        }

        override fun newArray(size: Int): Array<ManagerCheckListItem?> {
            return arrayOfNulls(size)
        }
    }

}

/**
 * Builds a new CheckListItem with only checked replaced; neither the receiver nor its wrapped item
 * is modified, and the result carries no user.
 */
fun ManagerCheckListItem.setChecked(checked: Boolean): CheckListItem {
    return CheckListItem(
        id = this.checklistitem.id,
        title = this.checklistitem.title,
        sequence = this.checklistitem.sequence,
        checked = checked,
        dueDate = this.checklistitem.dueDate,
        subCategoryId = this.checklistitem.subCategoryId
    )
}
