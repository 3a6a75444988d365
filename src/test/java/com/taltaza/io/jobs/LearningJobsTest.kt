/*
 * Tests the learning flow against the backend fixture: the story list, a story's chapters, the
 * page types inside a chapter, favourites, the course rating and glossary terms. Each test calls
 * enterCourse to put a course and its organisation into the app's preferences, then opens screens
 * with intents built from models fetched through the app's own services. Answers reach the backend
 * either by driving page fragments or through the answer helper. Tests check them in the user
 * record's _answers map, keyed by page id. shown reads the pager's current fragment from its
 * adapter, and started pops the intents an activity recorded, so each next screen is built by
 * hand.
 */
package com.taltaza.io.jobs

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltaza.io.AppTest
import com.taltaza.io.R
import com.taltaza.io.extensions.GlossaryTagSpan
import com.taltaza.io.models.Chapter
import com.taltaza.io.models.Course
import com.taltaza.io.models.Info
import com.taltaza.io.models.Organization
import com.taltaza.io.models.Page
import com.taltaza.io.models.PageAnswer
import com.taltaza.io.models.Response
import com.taltaza.io.models.Story
import com.taltaza.io.views.activities.ChaptersActivity
import com.taltaza.io.views.activities.FavoritesActivity
import com.taltaza.io.views.activities.InformationItemActivity
import com.taltaza.io.views.activities.MainActivity
import com.taltaza.io.views.activities.PagesActivity
import com.taltaza.io.views.fragments.CourseRatingFragment
import com.taltaza.io.views.fragments.JourneyFragment
import com.taltaza.io.views.fragments.pages.AssignFragment
import com.taltaza.io.views.fragments.pages.BasicPageFragment
import com.taltaza.io.views.fragments.pages.EmbedFragment
import com.taltaza.io.views.fragments.pages.EssayFragment
import com.taltaza.io.views.fragments.pages.MultiChoiceFragment
import com.taltaza.io.views.fragments.pages.MultiChoiceImageFragment
import com.taltaza.io.views.fragments.pages.ScorePageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.backend.long
import stubs.backend.obj
import java.time.Duration

/** J18-J21 and J25: stories, chapters, pages and their answers, favourites, course rating, glossary. */
class LearningJobsTest : AppTest() {

    /** Logs in and selects the learner's course and its organisation, as MainViewModel.selectCourse does. */
    private fun enterCourse() {
        // The login result is not asserted here; a failed login shows up in the course fetch
        // below.
        logIn()
        // The first course the backend lists is used.
        val course = result<Response<List<Course>>> { graph.courseService.fetch(it) }.data!!.first()
        graph.courseService.select(course)
        val organizations = result<Response<List<Organization>>> { graph.courseService.getOrganizations(it) }.data!!
        // The organisation whose id matches the course's is stored. first throws if the backend
        // lists no such organisation.
        graph.userPrefs.saveSelectedOrganization(organizations.first { it.id == course.organizationId })
    }

    /**
     * Fetches the current course's stories through the app service and throws if the id is absent.
     */
    private fun story(id: Long): Story =
        result<Response<List<Story>>> { graph.storyService.fetchStories(graph.userPrefs.course!!.id, it) }.data!!.first { it.id == id }

    /**
     * Fetches a story's chapters and throws if the id is absent.
     */
    private fun chapter(storyId: Long, id: Long): Chapter =
        result<Response<List<Chapter>>> { graph.storyService.fetchChapters(storyId, it) }.data!!.first { it.id == id }

    /** Opens a chapter's pages with the extras ChaptersActivity (or a page link, [openPage]) gives. */
    private fun openChapter(storyId: Long, chapterId: Long, openPage: Long? = null): PagesActivity {
        // The intent holds Story and Chapter parcelables under the same keys ChaptersActivity
        // uses.
        val intent = Intent(app, PagesActivity::class.java)
            .putExtra("active_story", story(storyId)).putExtra("active_chapter", chapter(storyId, chapterId))
        // A page link always sets both extras together.
        if (openPage != null) intent.putExtra("open_page", openPage).putExtra("is_visiting", true)
        // The backend answers only once the screen is up, as on a device, where the pages arrive
        // after the first frame.
        val pages = synchronized(backend) { Robolectric.buildActivity(PagesActivity::class.java, intent).setup().get() }
        // Returns only once the pager shows a fragment with a view, so callers can read it at
        // once.
        waitFor("the pages") { shown<BasicPageFragment>(pages) != null }
        return pages
    }

    /** The page fragment the pager shows now. */
    private inline fun <reified T : BasicPageFragment> shown(pages: PagesActivity): T? {
        // The pager's adapter stays null until the pages have loaded.
        val pager = pages.findViewById<ViewPager>(R.id.pagerView)
        // pageReferenceMap is keyed by pager position.
        val adapter = pager.adapter as? PagesActivity.ScreenSlidePagerAdapter ?: return null
        // A fragment of another type gives null through the safe cast. takeIf also returns null
        // while the fragment has no view, such as before creation or after it was destroyed.
        return (adapter.pageReferenceMap[pager.currentItem] as? T)?.takeIf { it.view != null }
    }

    /** Posts an answer through the app's page service, as a page fragment does when it is left. */
    private fun answer(chapterId: Long, pageId: Long, state: Map<String, String>? = null) =
        assertTrue(result<Response<Page>> { graph.storyService.postPage(chapterId, pageId, PageAnswer(5, answers = state?.toMutableMap()), it) }.data != null)

    /**
     * Collects visible text depth-first, dropping every subtree whose root is not VISIBLE. Buttons
     * and edit fields count because they are TextViews.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Finds a row by exact equality with one of its visible texts, not by substring. It throws if
     * no laid-out row matches.
     */
    private fun row(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }

    /** The next activity [from] started that is an [type]. */
    private fun started(from: Activity, type: Class<*>): Intent {
        // Unlike a queue-wide lookup, this reads only the intents recorded by from. Intents of
        // other types popped on the way are dropped.
        var found: Intent? = null
        waitFor("${type.simpleName} to start") {
            generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == type.name }?.also { found = it } != null
        }
        return found!!
    }

    /**
     * Reads a nested object stored on backend user 1, such as _answers, _ratings or _favorites.
     */
    private fun userState(key: String): Map<String, Any?> = backend.find("users", 1)!!.obj(key)

    @Test
    fun `J18 browses the stories and a story's chapters`() {
        enterCourse()
        // The story list lives in JourneyFragment inside MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var list: RecyclerView? = null
        waitFor("the story list") {
            // The fragment and its view may not exist yet, so every step is null-safe and the loop
            // retries.
            list = main.supportFragmentManager.fragments.filterIsInstance<JourneyFragment>().firstOrNull()?.view?.findViewById(R.id.recyclerView)
            (list?.childCount ?: 0) == 2
        }
        // The second story shows its locked overlay.
        assertEquals(View.VISIBLE, row(list!!, "Going further").findViewById<View>(R.id.darkOverlayLockedStory).visibility)
        // The first story's continue button opens its chapters.
        row(list!!, "Your first week").findViewById<View>(R.id.continueButton).performClick()

        val chapters = Robolectric.buildActivity(ChaptersActivity::class.java, started(main, ChaptersActivity::class.java)).setup().get()
        val cards = chapters.findViewById<RecyclerView>(R.id.chapterListview)
        // The counter shows the current chapter over the total, here 1 of 2.
        waitFor("the chapter list") { cards.childCount > 0 && chapters.findViewById<TextView>(R.id.chapterItemCounter).text == "1 / 2" }
        row(cards, "Meet the company").findViewById<View>(R.id.card_view).performClick()

        val open = started(chapters, PagesActivity::class.java)
        // The pages screen gets the tapped chapter and the one after it.
        assertEquals(1L, open.getParcelableExtra<Chapter>("active_chapter")!!.id)
        assertEquals(2L, open.getParcelableExtra<Chapter>("next_chapter")!!.id)
        // Opening the story fetched its chapters from the backend.
        assertTrue(backend.requestLog.any { it.startsWith("GET /stories/1/chapters 200") })
    }

    @Test
    fun `J19 answers a question and sees the feedback`() {
        enterCourse()
        // The quiz chapter opens without chapter 1 being finished first.
        backend.find("chapters", 2)!!["chapter_locked"] = false
        // Opens chapter 2 of story 1.
        val pages = openChapter(1, 2)
        val question = shown<MultiChoiceFragment>(pages)!!
        // Choice buttons are tagged with their choice id as a Long, so the lookup must use a Long.
        waitFor("the choices") { question.requireView().findViewWithTag<CompoundButton>(71L) != null }
        question.requireView().findViewWithTag<CompoundButton>(71L).performClick()
        // The next button submits the answer and shows feedback.
        pages.findViewById<View>(R.id.buttonNextButtonBar).performClick()

        val sheet = BottomSheetBehavior.from(pages.findViewById<View>(R.id.bottom_sheet_feedback))
        // The feedback sheet expands once the answer is judged.
        waitFor("the feedback") { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        // The correct-answer message is one of several in a string array, so membership is checked
        // instead of one text.
        assertTrue(pages.findViewById<TextView>(R.id.resultTextView).text.toString() in pages.resources.getStringArray(R.array.feedback_correct))
        // The information view shows the question's explanation.
        assertEquals("Right, Amsterdam.", pages.findViewById<TextView>(R.id.informationView).text.toString())
        waitFor("the answer to be saved") { userState("_answers")["7"] != null }
        // A correct answer on this page earns 10.
        assertEquals(10L, (userState("_answers")["7"] as Map<String, Any?>).long("earned"))
        // The app posts the answer with desktop_answers=1 in the query.
        assertTrue(backend.requestLog.any { it.startsWith("POST /chapters/2/pages/7?desktop_answers=1 200") })
    }

    @Test
    fun `J19 picks an image and sorts the cards into their groups`() {
        enterCourse()
        backend.find("chapters", 2)!!["chapter_locked"] = false
        val pages = openChapter(1, 2)
        val pager = pages.findViewById<ViewPager>(R.id.pagerView)
        // The image question is at position 1.
        pager.setCurrentItem(1, true)
        waitFor("the image choice") { shown<MultiChoiceImageFragment>(pages)?.view?.findViewWithTag<CompoundButton>(82L) != null }
        val images = shown<MultiChoiceImageFragment>(pages)!!.requireView()
        // After 82 is picked, tapping 81 unchecks 82, so only one image stays chosen.
        images.findViewWithTag<CompoundButton>(82L).performClick()
        images.findViewWithTag<CompoundButton>(81L).performClick()
        assertFalse(images.findViewWithTag<CompoundButton>(82L).isChecked)
        pages.findViewById<View>(R.id.buttonNextButtonBar).performClick()
        // Leaving the page with next posts the image answer.
        waitFor("the image answer") { userState("_answers")["8"] != null }
        assertEquals(10L, (userState("_answers")["8"] as Map<String, Any?>).long("earned"))

        // Past the other questions to the assignment: each card is dragged along its bar to the side of its group.
        pager.setCurrentItem(6, true)
        // The bar's left padding is non-zero only after its layout, so the drags below have a real
        // width to work with.
        waitFor("the cards") { shown<AssignFragment>(pages)?.view?.findViewWithTag<View>(133L)?.findViewById<SeekBar>(R.id.seekbar)?.paddingLeft ?: 0 > 0 }
        val assign = shown<AssignFragment>(pages)!!.requireView()
        // Each card id is paired with whether it belongs on the right side.
        for ((id, right) in listOf(131L to false, 132L to true, 133L to false)) {
            val bar = assign.findViewWithTag<View>(id).findViewById<SeekBar>(R.id.seekbar)
            // The drag starts at the bar's centre and ends one pixel inside the chosen edge, at
            // mid height.
            val (from, to, y) = Triple(bar.width / 2f, if (right) bar.width - 1f else 1f, bar.height / 2f)
            // A full down, move, up gesture is needed for the bar to treat it as a drag.
            listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)
                .forEach { (action, x) -> bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
        }
        // The 300 ms idle lets the bars settle at their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Left ends at progress 0 and right at 100.
        assertEquals(listOf(0, 100, 0), listOf(131L, 132L, 133L).map { assign.findViewWithTag<View>(it).findViewById<SeekBar>(R.id.seekbar).progress })
        pages.findViewById<View>(R.id.buttonNextButtonBar).performClick()
        waitFor("the assignment answer") { userState("_answers")["13"] != null }
        assertEquals(10L, (userState("_answers")["13"] as Map<String, Any?>).long("earned"))
    }

    @Test
    fun `J19 leaves an essay page right after typing in it`() {
        enterCourse()
        backend.find("chapters", 2)!!["chapter_locked"] = false
        val pages = openChapter(1, 2)
        val pager = pages.findViewById<ViewPager>(R.id.pagerView)
        // The essay page is at position 3.
        pager.setCurrentItem(3, true)
        waitFor("the essay") { shown<EssayFragment>(pages) != null }
        shown<EssayFragment>(pages)!!.requireView().findViewById<EditText>(R.id.essayTextView).setText("To sell well")

        // The score page lies beyond the pager's offscreen limit, so the essay page's view goes.
        pager.setCurrentItem(7, true)
        waitFor("the score page") { shown<ScorePageFragment>(pages) != null }
        // Three seconds of idle time let the essay page's delayed work run after its view is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        // The pages screen is still open after that work has run.
        assertFalse(pages.isFinishing)
    }

    @Test
    fun `J19 reads a chapter page by page to its end`() {
        enterCourse()
        val pages = openChapter(1, 1)
        val pager = pages.findViewById<ViewPager>(R.id.pagerView)
        // Turned to landscape and back, the button bar shows again.
        val landscape = Configuration(pages.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        pages.onConfigurationChanged(landscape)
        pages.onConfigurationChanged(Configuration(landscape).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(View.VISIBLE, pages.findViewById<View>(R.id.buttonBar).visibility)
        // Swipes through the text, image, video, info spot and embed pages to the score page.
        for (position in 1..5) {
            pager.setCurrentItem(position, true)
            // Each step waits until the new page's fragment has a view.
            waitFor("page ${position + 1}") { shown<BasicPageFragment>(pages)?.page?.sequence == position + 1 }
            // The embed page's outside content gets no access to local files.
            shown<EmbedFragment>(pages)?.requireView()?.findViewById<WebView>(R.id.webviewEmbedPage)?.settings?.let {
                // All three file-access settings of the embed page's web view must be off.
                assertTrue(!it.allowFileAccess && !it.allowFileAccessFromFileURLs && !it.allowUniversalAccessFromFileURLs)
            }
        }
        // The sixth page of this chapter is the score page.
        assertTrue(shown<BasicPageFragment>(pages) is ScorePageFragment)
        // On the score page the next button ends the chapter.
        pages.findViewById<View>(R.id.buttonNextButtonBar).performClick()
        // The 300 ms idle lets the screen's close run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitFor("the chapter to close") { pages.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(pages).resultCode)
        waitFor("the last page to be saved") { userState("_answers")["6"] != null }
        // Exactly pages 1 to 6 must be answered; the request log is the failure message, to show
        // which posts were made.
        assertEquals(backend.requestLog.toString(), (1..6).map { "$it" }.toSet(), userState("_answers").keys)
    }

    @Test
    fun `the score page rates the answered questions of the chapter`() {
        enterCourse()
        backend.find("chapters", 2)!!["chapter_locked"] = false
        // Answers map choice ids to "1" for picked and "0" for not picked.
        answer(2, 7, mapOf("71" to "1", "72" to "0", "73" to "0"))
        answer(2, 8, mapOf("81" to "1", "82" to "0"))
        // Correct: the two choice pages (10 + 10) and the optional photo essay (5); wrong: the
        // unanswered essay that must be filled in (5), ranking (10) and assignment (10): 25 of 50.
        val pages = openChapter(1, 2, openPage = 14)
        // openChapter has already waited for a shown fragment, so the !! holds here.
        val score = shown<ScorePageFragment>(pages)!!
        // 25 of 50 points, which is 50 percent, selects the 41 to 60 score title.
        waitFor("the score") { score.requireView().findViewById<TextView>(R.id.scoreTitle).text == app.getString(R.string.title_41_60_score) }
    }

    @Test
    fun `J20 stars a page and reopens it from the favourites`() {
        enterCourse()
        val pages = openChapter(1, 1)
        // The star adds the current page to the user's favourites.
        pages.findViewById<View>(R.id.buttonFavorite).performClick()
        // The confirmation text is looked up anywhere in the window's visible views.
        waitFor("the star") { app.getString(R.string.favorites_page_added) in texts(pages.window.decorView) }
        // The backend keeps favourites as a list of page ids.
        assertEquals(listOf(1L), backend.find("users", 1)!!["_favorites"])

        // A second favourite, page 3 of chapter 1, is starred through the service.
        result<Response<Page>> { graph.storyService.postFavoritePage(1, 3, true, it) }

        val favorites = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val list = favorites.findViewById<RecyclerView>(R.id.favoritesListRecyclerView)
        waitFor("the favourites") { "A word from our CEO" in texts(list) }
        // Opening a favourite starts the pages screen on that page's chapter.
        row(list, "A word from our CEO").findViewById<View>(R.id.card_view).performClick()
        val open = started(favorites, PagesActivity::class.java)
        assertEquals(1L, open.getParcelableExtra<Chapter>("active_chapter")!!.id)
        // Built inside the backend lock, as openChapter does, so the screen is up before the pages
        // arrive.
        val reopened = synchronized(backend) { Robolectric.buildActivity(PagesActivity::class.java, open).setup().get() }
        // The screen opens on the starred page, not on the chapter's first page.
        waitFor("the starred page") { shown<BasicPageFragment>(reopened)?.page?.id == 3L }
    }

    @Test
    fun `J21 rates the course once every story is done`() {
        enterCourse()
        (1L..6L).forEach { answer(1, it) }
        (7L..14L).forEach { answer(2, it) }
        // Page 15 of chapter 3 is answered as well, before the chapters screen opens.
        answer(3, 15)
        // Opens the chapters screen for story 2 with the same extra the story list gives.
        val chapters = Robolectric.buildActivity(ChaptersActivity::class.java,
            Intent(app, ChaptersActivity::class.java).putExtra("active_story", story(2))).setup().get()
        val cards = chapters.findViewById<RecyclerView>(R.id.chapterListview)
        waitFor("the chapter list") { cards.childCount > 0 }
        row(cards, "Tools of the trade").findViewById<View>(R.id.card_view).performClick()
        // The pages screen's finish is simulated by returning RESULT_OK for its intent, which
        // makes the chapters screen check for completion.
        shadowOf(chapters).receiveResult(started(chapters, PagesActivity::class.java), Activity.RESULT_OK, Intent())

        var rating: View? = null
        waitFor("the rating dialog") {
            // The rating dialog is a CourseRatingFragment found by the tag ChaptersActivity uses.
            rating = (chapters.supportFragmentManager.findFragmentByTag(ChaptersActivity.ARG_FRAGMENT_COURSE_COMPLETED) as? CourseRatingFragment)?.view
            rating != null
        }
        // Setting the rating directly stands in for a tap on the stars.
        rating!!.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        rating!!.findViewById<View>(R.id.submitRatingButton).performClick()
        // After the rating is sent, the dialog's title changes to the thank-you text.
        waitFor("the thanks") { rating!!.findViewById<TextView>(R.id.cardTitleCourseRating).text == app.getString(R.string.course_rating_response) }
        // Ratings are stored per course id under _ratings.
        assertEquals(4L, userState("_ratings").long("1"))
    }

    @Test
    fun `J25 looks up glossary terms inside a page`() {
        enterCourse()
        val pages = openChapter(1, 1)
        // Glossary terms are spans in the description of the chapter's first page.
        val description = shown<BasicPageFragment>(pages)!!.requireView().findViewById<TextView>(R.id.descriptionView)
        // Finds the GlossaryTagSpan whose text equals the term and clicks it as a tap would. first
        // throws if the term has no span.
        fun tap(term: String) = (description.text as Spanned).let { text ->
            text.getSpans(0, text.length, GlossaryTagSpan::class.java).first { it.text == term }.onClick(description)
        }

        // This term has a meaning, so tapping it opens the glossary sheet.
        tap("onboarding")
        val sheet = BottomSheetBehavior.from(pages.findViewById<View>(R.id.bottom_sheet_glossary))
        waitFor("the glossary sheet") { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        assertEquals("The way new colleagues are welcomed and trained.", pages.findViewById<TextView>(R.id.glossaryMeaning).text.toString())

        // This term is linked to a knowledge item, so tapping it starts the item screen instead of
        // the sheet.
        tap("CRM")
        // The item screen receives the InfoItem under the item key.
        val item = started(pages, InformationItemActivity::class.java).getParcelableExtra<Info.InfoItem>("item")!!
        assertEquals("CRM", item.title)
        // The linked item's category is fetched from the backend before the screen starts.
        assertTrue(backend.requestLog.any { it.startsWith("GET /information_categories/101") })
    }
}
