/*
 * An information category with an id, a title and an optional Type; in JSON the type is an
 * integer, and in a parcel it is an enum name. InformationCategoryTypeAdapter turns that integer
 * into a Type through Type.fromInt and back through getType. Parcelling puts a 0/1 presence flag
 * before the type name, so CREATOR must read the flag before it decides whether to read a name.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

@SuppressLint("ParcelCreator")
data class InformationCategory(
    val id: String,
    val title: String,
    val type: Type?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(title)
        // A leading 0/1 marks whether a type follows
        if (type == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeString(type.name)
        }
    }

    enum class Type(private val type: Int) {
        Glossary(1),
        People(2),
        Faq(3),
        Files(4),
        Signings(5),
        Header(6);

        fun getType(): Int = type

        companion object {
            /**
             * Maps each wire integer to its constant, so 3 gives Faq, and fromInt returns null for
             * an unmapped number such as 0 or 7.
             */
            private val map = values().associateBy(Type::getType)
            fun fromInt(type: Int) = map[type]
        }
    }

    class InformationCategoryTypeAdapter {

        @FromJson
        fun fromJson(value: Int): Type {
            // An unknown integer fails decoding with JsonDataException rather than producing a
            // null type.
            return Type.fromInt(value) ?: throw JsonDataException("Page type $value is invalid")
        }

        @ToJson
        fun toJson(type: Type): Int {
            return type.getType()
        }
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InformationCategory> =
            object : Parcelable.Creator<InformationCategory> {
                // Type.valueOf throws IllegalArgumentException if the stored name matches no
                // constant.
                override fun createFromParcel(parcel: Parcel): InformationCategory =
                    InformationCategory(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        if (parcel.readInt() == 0) null else Type.valueOf(parcel.readString()!!)
                    )

                override fun newArray(size: Int): Array<InformationCategory?> =
                    arrayOfNulls(size)
            }
    }
}
