/*
 * Course models one course for a user: Moshi fills it from JSON using the @Json key names, and it
 * also marshals itself to and from an Android Parcel by hand. The two nested enums arrive in JSON
 * as integer codes, and their adapters turn those codes into constants. In a Parcel, however, the
 * enums travel by constant name. writeToParcel and CREATOR.createFromParcel must handle fields in
 * exactly the same order. Each nullable value is preceded by an int flag, where 0 means null and 1
 * means a value follows. The companion also builds a placeholder course from an Organization.
 */
package com.taltaza.io.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.ToJson

@SuppressLint("ParcelCreator")
data class Course(
    override val id: Long,
    override val title: String?,
    @Json(name = "image_url") val imageUrl: String?,
    @Json(name = "customer_name") val organizationName: String?,
    @Json(name = "customer_id") val organizationId: Long?,
    @Json(name = "minimal_required_progress") val minimalRequiredProgress: Int?,
    @Json(name = "minimal_required_score") val minimalRequiredScore: Int?,
    @Json(name = "dependent_course_id") val dependentCourseId: Long?,
    @Json(name = "background_url") val backgroundUrl: String?,
    @Json(name = "welcome_type") val welcomeType: WelcomeType?,
    @Json(name = "welcome_image_url") val welcomeImageUrl: String?,
    @Json(name = "welcome_video_url") val welcomeVideoUrl: String?,
    @Json(name = "welcome_video_thumbnail_url") val welcomeVideoThumbnailUrl: String?,
    @Json(name = "welcome_text") val welcomeText: String?,
    @Json(name = "welcome_video_autoplay") val welcomeVideoAutoPlay: Boolean?,
    @Json(name = "user_progress") val userProgress: Int,
    @Json(name = "user_score") val userScore: Int,
    @Json(name = "color_primary") val colorPrimary: String?,
    @Json(name = "color_accent") val colorAccent: String?,
    @Json(name = "logo_url") val companyLogo: String?,
    @Json(name = "due_Date") val dueDate: String?,
    @Json(name = "user_first_day") val firstDayOfWorkForUser: String?,
    @Json(name = "mobile_stylesheet") val theme: CustomTheme?,
    val available: Boolean,
    @Json(name = "selected_language") var selectedLanguage: LanguageTaltaza?,
    @Json(name = "notification_title") var notificationsTitle: String?,
	@Json(name = "can_rate") var canRate: Boolean?,
	@Json(name = "show_first_day") var showFirstDay: Boolean?,
	@Json(name = "edit_first_day") var editFirstDay: Boolean?,
	@Json(name = "dashboard_type") var dashboardType: DashboardType?,
	@Json(name = "welcome_video_subtitles_url") var welcomeVideoSubtitleUrl: String?,
	@Json(name = "show_leaderboard") val showLeaderBoard: Boolean?,
	@Json(name = "leaderboards") val dashBoardLeaderBoard: List<LeaderBoardData.LeaderBoardItemData>?,

) : Parcelable, OrganizationCourseItem {
    // Each constant carries the integer code used in JSON, from 1 to 4; parcels store the constant
    // name instead.
    enum class WelcomeType(val type: Int) {
        None(1),
        Image(2),
        Video(3),
        Both(4);

        companion object {
            /**
             * The lookup table from code to constant is built once, when the companion object is
             * initialised.
             */
            private val map =
                WelcomeType.values().associateBy(WelcomeType::type)

            /**
             * Returns null for a code with no constant, for example 0 or 5.
             */
            fun fromInt(type: Int) = map[type]
        }
    }

    // The JSON adapter never yields null for a present number: an unknown code such as 7 becomes
    // None. Serializing writes the constant's own code, so Video becomes 3.
    class WelcomeTypeAdapter {
        @FromJson
        fun fromJson(value: Int): WelcomeType = WelcomeType.fromInt(value) ?: WelcomeType.None

        @ToJson
        fun toJson(type: WelcomeType): Int = type.type
    }

	// The codes are 0, 1 and 3; no constant uses 2, so fromInt(2) returns null.
	enum class DashboardType(val type: Int) {
		Boarding(0),
		OffBoarding(1),
		None(3);

		companion object {
			private val map =
				DashboardType.values().associateBy(DashboardType::type)

			fun fromInt(type: Int) = map[type]
		}
	}

	// An unknown code such as 2 is read as None and written back as 3, so an unrecognised value
	// does not survive a JSON round trip unchanged.
	class DashboardTypeAdapter {
		@FromJson
		fun fromJson(value: Int): DashboardType = DashboardType.fromInt(value) ?: DashboardType.None

		@ToJson
		fun toJson(type: DashboardType): Int = type.type
	}

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Course> = object : Parcelable.Creator<Course> {
            // Each read must mirror the matching write in writeToParcel. Skipping or reordering
            // one read shifts every later read onto the wrong bytes.
            override fun createFromParcel(parcel: Parcel): Course {
                val id = parcel.readLong()
                val title = parcel.readString()
                val imageUrl = parcel.readString()
                val organizationName = parcel.readString()
                // This is the presence-flag pattern: an int of 0 means null and nothing else was
                // written, while any other value means the payload follows.
                val organizationId = if (parcel.readInt() == 0) null else parcel.readLong()
                val minimalRequiredProgress = if (parcel.readInt() == 0) null else parcel.readInt()
                val minimalRequiredScore = if (parcel.readInt() == 0) null else parcel.readInt()
                val dependentCourseId = if (parcel.readInt() == 0) null else parcel.readLong()
                val backgroundUrl = parcel.readString()
                // The constant is restored by name. valueOf throws IllegalArgumentException for a
                // name that is not a constant, and !! throws if the string read is null.
                val welcomeType = if (parcel.readInt() == 0) null else WelcomeType.valueOf(parcel.readString()!!)
                val welcomeImageUrl = parcel.readString()
                val welcomeVideoUrl = parcel.readString()
                val welcomeVideoThumbnailUrl = parcel.readString()
                val welcomeText = parcel.readString()
                // A nullable Boolean takes two ints: the presence flag, then 1 for true or 0 for
                // false.
                val welcomeVideoAutoPlay = if (parcel.readInt() == 0) null else parcel.readInt() != 0
                val userProgress = parcel.readInt()
                val userScore = parcel.readInt()
                val colorPrimary = parcel.readString()
                val colorAccent = parcel.readString()
                val companyLogo = parcel.readString()
                val dueDate = parcel.readString()
                val firstDayOfWorkForUser = parcel.readString()
                // The nested object is read inline through its own CREATOR, so it must consume
                // exactly what theme.writeToParcel wrote.
                val customTheme = if (parcel.readInt() == 0) null else CustomTheme.CREATOR.createFromParcel(parcel)
                val available = parcel.readInt() != 0
                val selectedLanguage = if (parcel.readInt() == 0) null else LanguageTaltaza.CREATOR.createFromParcel(parcel)
                val notificationsTitle = parcel.readString()
                val canRate = if (parcel.readInt() == 0) null else parcel.readInt() != 0
                val showFirstDay = if (parcel.readInt() == 0) null else parcel.readInt() != 0
                val editFirstDay = if (parcel.readInt() == 0) null else parcel.readInt() != 0
                val dashboardType = if (parcel.readInt() == 0) null else DashboardType.valueOf(parcel.readString()!!)
                val welcomeVideoSubtitleUrl = parcel.readString()
				val showLeaderBoard = if (parcel.readInt() == 0) null else (parcel.readInt() != 0)
				// The list is laid out as a flag, then a count, then the elements. A flag of 1
				// with a count of 0 gives an empty list, which stays distinct from null.
				val dashBoardLeaderBoard = if (parcel.readInt() == 0) null else parcel.let { parcel ->
					val size = parcel.readInt()
					// The ArrayList is created with capacity size because the element count is
					// known in advance.
					ArrayList<LeaderBoardData.LeaderBoardItemData>(size).apply {
						for (i in 0 until size)
							add(LeaderBoardData.LeaderBoardItemData.CREATOR.createFromParcel(parcel))
					}
				}
				
                // Arguments are positional, so their order must match the constructor's parameter
                // order exactly.
                return Course(
                    id,
                    title,
                    imageUrl,
                    organizationName,
                    organizationId,
                    minimalRequiredProgress,
                    minimalRequiredScore,
                    dependentCourseId,
                    backgroundUrl,
                    welcomeType,
                    welcomeImageUrl,
                    welcomeVideoUrl,
                    welcomeVideoThumbnailUrl,
                    welcomeText,
                    welcomeVideoAutoPlay,
                    userProgress,
                    userScore,
                    colorPrimary,
                    colorAccent,
                    companyLogo,
                    dueDate,
                    firstDayOfWorkForUser,
                    customTheme,
                    available,
                    selectedLanguage,
                    notificationsTitle,
                    canRate,
                    showFirstDay,
                    editFirstDay,
                    dashboardType,
					welcomeVideoSubtitleUrl,
					showLeaderBoard,
					dashBoardLeaderBoard
                )
            }

            override fun newArray(size: Int): Array<Course?> = arrayOfNulls(size)
        }

        /**
         * The placeholder has id -1 and takes its organization title and id from the argument.
         * Progress and score are 0, available is true, and every other field is null.
         */
        fun createFakeCourseForManagersWithoutCourses(organization: Organization): Course {
            return Course(-1, null, null, organization.title, organization.id, null, null, null, null, null, null, null, null, null, null, 0, 0, null, null, null, null, null, null, true, null, null, null, null, null, null, null, null, null)
        }
    }

    // Returns 0 because no field carries a file descriptor.
    override fun describeContents(): Int = 0

    // Fields are written in declaration order. createFromParcel reads them back in this same
    // sequence, so any change here needs the matching change there.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeString(imageUrl)
        parcel.writeString(organizationName)
        // Writes 0 for null. Otherwise it writes 1 followed by the value, so the reader knows
        // whether to read a payload.
        if (organizationId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(organizationId)
        }
        if (minimalRequiredProgress == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(minimalRequiredProgress)
        }

        if (minimalRequiredScore == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(minimalRequiredScore)
        }

        if (dependentCourseId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(dependentCourseId)
        }

        parcel.writeString(backgroundUrl)
        if (welcomeType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The enum is written by name rather than by its JSON code, and createFromParcel
            // restores it with valueOf.
            parcel.writeString(welcomeType.name)
        }

        parcel.writeString(welcomeImageUrl)
        parcel.writeString(welcomeVideoUrl)
        parcel.writeString(welcomeVideoThumbnailUrl)
        parcel.writeString(welcomeText)
        if (welcomeVideoAutoPlay == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (welcomeVideoAutoPlay) 1 else 0)
        }

        parcel.writeInt(userProgress)
        parcel.writeInt(userScore)
        parcel.writeString(colorPrimary)
        parcel.writeString(colorAccent)
        parcel.writeString(companyLogo)
        parcel.writeString(dueDate)
        parcel.writeString(firstDayOfWorkForUser)
        if (theme == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The theme writes itself inline rather than through writeParcelable, so no class name
            // is recorded. The reader therefore calls CustomTheme.CREATOR directly.
            theme.writeToParcel(parcel, flags)
        }

        parcel.writeInt(if (available) 1 else 0)
        // selectedLanguage is a var, so Kotlin cannot smart-cast the property itself after the
        // null check; the local val makes that cast possible.
        val selectedLanguage = this.selectedLanguage
        if (selectedLanguage == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            selectedLanguage.writeToParcel(parcel, flags)
        }

        parcel.writeString(notificationsTitle)
        if (canRate == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // canRate is a var and cannot be smart-cast, so it is compared with == true instead of
            // being used as a Boolean.
            parcel.writeInt(if (canRate == true) 1 else 0)
        }

        if (showFirstDay == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (showFirstDay == true) 1 else 0)
        }

        if (editFirstDay == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (editFirstDay == true) 1 else 0)
        }

        // A local copy is taken for the same reason as selectedLanguage: dashboardType is a
        // mutable property.
        val dashboardType = this.dashboardType
        if (dashboardType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(dashboardType.name)
        }

		parcel.writeString(welcomeVideoSubtitleUrl)

		if (showLeaderBoard == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			// showLeaderBoard is a val, so the smart cast after the null check lets it be used
			// directly as a Boolean.
			parcel.writeInt(if (showLeaderBoard) 1 else 0)
		}

		if (dashBoardLeaderBoard == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			// The size is written before the elements so the reader knows how many items to read
			// back.
			parcel.writeInt(dashBoardLeaderBoard.size)
			dashBoardLeaderBoard.forEach {
				it.writeToParcel(parcel, flags)
			}
		}
    }

}
