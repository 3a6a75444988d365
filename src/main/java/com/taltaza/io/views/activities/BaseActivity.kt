/*
 * Base screen that other activities extend, handling locale and context wrapping, analytics setup,
 * keyboard dismissal, theming from the saved course, runtime permissions, and API errors. Each
 * time the screen resumes, it reads the course and user from user prefs. It then applies the
 * course's custom theme, or the default colours when the course has none. API responses go through
 * handleApiResponse, which calls the caller's completion or the overridable onApiError.
 * handleError turns an exception into an error fragment, or logs the user out on a token failure.
 */
package com.taltaza.io.views.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.app.ActivityCompat
import com.taltaza.io.R
import com.taltaza.io.data.UserPrefsInterface
import com.taltaza.io.data.networking.RequestException
import com.taltaza.io.data.networking.TokenException
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.extensions.hideKeyboard
import com.taltaza.io.extensions.changeStatusBarColor
import com.taltaza.io.models.Course
import com.taltaza.io.models.CustomTheme
import com.taltaza.io.models.DirectLink
import com.taltaza.io.models.Response
import com.taltaza.io.models.User
import com.taltaza.io.models.getPrimaryColor
import com.taltaza.io.models.getPrimaryContrastColor
import com.taltaza.io.services.AuthenticationService
import com.taltaza.io.util.atLeastAPI
import com.taltaza.io.util.parseContrastTextColor
import com.taltaza.io.util.updateBaseContextLocale
import com.taltaza.io.views.fragments.ErrorFragment
import com.taltaza.io.views.fragments.pages.InformationFragment
import com.taltaza.io.getGraph
import com.taltaza.io.setCourseTheme
import com.google.firebase.analytics.FirebaseAnalytics
import io.vrinda.kotlinpermissions.PermissionsActivity
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import io.github.inflationx.viewpump.ViewPumpContextWrapper

@SuppressLint("RestrictedApi")
public open class BaseActivity : PermissionsActivity() {
    val explanations: MutableList<Pair<Int, String>> = ArrayList()

    /**
     * Resolved from the graph on first access and then reused for the activity's lifetime, so it
     * is only read after the context is attached.
     */
    protected val authService: AuthenticationService by lazy {
        getGraph(this).authenticationService
    }

    protected val userPrefs: UserPrefsInterface by lazy {
        getGraph(this).userPrefs
    }

    /**
     * Only assigned in onResume, and only when both a course and a user are stored in prefs.
     */
    protected var user: User? = null

    private fun handleKeyBoardDismiss() {
        // Hide the keyboard whenever the content view is touched.
        val views: View? = window.decorView.findViewById(android.R.id.content)

        if (views != null) {
            views.setOnTouchListener { view, motionEvent ->
                hideKeyboard(this)
                // Returning false leaves the touch unconsumed, so child views still receive it
                // after the keyboard is hidden.
                false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs inside super.onCreate of subclasses, so analytics is ready once a subclass's own
        // onCreate continues.
        getGraph(this).analyticsService.firebaseInstance = FirebaseAnalytics.getInstance(this)
        handleKeyBoardDismiss()
    }

    override fun onResume() {

        super.onResume()
        // If no course is stored, onResume returns here and no theme is applied. If a course
        // exists but no user does, course is updated but the theme step is still skipped.
        course = userPrefs.course ?: return
        user = userPrefs.user ?: return
        // setTheme returns Unit, not null, so resetTheme runs only when the course has no theme.
        course?.theme?.let{
            setTheme(it)
        } ?: resetTheme()

    }

    override fun attachBaseContext(newBase: Context) {
        // The locale is applied first and ViewPump wraps the result, so inflated views see the
        // localized context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(updateBaseContextLocale(newBase)))
    }

    fun changeMenuIcon(image: Drawable, menu: Menu?) {
        // Only the first menu item gets the icon; a null or empty menu is a no-op.
        if ((menu?.size() ?: 0) > 0) {
            menu?.getItem(0)?.setIcon(image)
        }
    }


    /**
     * Returns false after launching StartActivity as a fresh task that clears the current one, so
     * callers should stop their work on false.
     */
    fun checkAccount(): Boolean{
        var returnBool: Boolean = false;
        if(userPrefs.authentication == null){
            Log.i(BaseActivity::class.java.name, "No authentication...")
            val resIntent = Intent(applicationContext, StartActivity::class.java)
            resIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(resIntent)
        }else{
            returnBool = true
        }

        return returnBool
    }

    open fun resetTheme(){
        if (atLeastAPI(21)) {
            window.addFlags(Int.MIN_VALUE)
        }


        // When the screen has no toolbar, only the status bar colour changes.
        changeStatusBarColor(this, ContextCompat.getColor(this, R.color.primary_dark))
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar == null) {
            return
        }
        // This is a colour resource id, not a colour, and it is resolved separately for the
        // contrast text and for the background.
        val color = R.color.primary
        val contrastColor = parseContrastTextColor(color, this)

        toolbar.setTitleTextColor(contrastColor)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, color))

        // The same tinted drawable serves as up indicator and collapse icon, and the toolbar's
        // current navigation icon is tinted too.
        val upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_left)
        upArrow?.setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)
        toolbar.navigationIcon?.setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP)
        toolbar.collapseIcon = upArrow
        var decorView: View = window.decorView
        var rootView: View = decorView.getRootView()
        // Forces a redraw of the whole window so the new colours show immediately.
        rootView.invalidate()
    }

    open fun setTheme(theme: CustomTheme){
        // Called before the toolbar lookup, so the course theme is applied even on screens without
        // a toolbar.
        setCourseTheme(this, theme)

        if (atLeastAPI(21)) {
            window.addFlags(Int.MIN_VALUE)
        }

        // A null or blank primaryDark falls back to the app colour; otherwise Color.parseColor
        // needs a valid colour string such as "#1A2B3C" and throws on anything else.
        changeStatusBarColor(this, if (theme.primaryDark.isNullOrBlank()) ContextCompat.getColor(this, R.color.primary_dark) else Color.parseColor(theme.primaryDark))
            Log.d("SET THEME", "THEME SET")

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar == null) {
            return
        }
            Log.d("SET THEME", "AFTER ACTIONBAR")
        val contrastColor = theme.getPrimaryContrastColor(this, R.color.primary)

        toolbar.setTitleTextColor(contrastColor)
        toolbar.setBackgroundColor(theme.getPrimaryColor(this, R.color.primary))

        val upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_left)
        upArrow?.setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)
        toolbar.navigationIcon?.setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP)
        toolbar.collapseIcon = upArrow
        var decorView: View = window.decorView
        var rootView: View = decorView.getRootView()
        rootView.invalidate()
    }



    /** ERROR HANDLING **/
    fun <T> handleApiResponse(response: Response<T>, completion: ((data:T) -> Unit)? = null) {
        // Data wins when both fields are set; when both are null nothing is called.
        val data = response.data
        val error = response.error
        if (data != null) {
            if (completion != null) {
                completion(data)
            }
        } else if (error != null) {
            try {
                // Exceptions thrown by a subclass's onApiError are logged and swallowed, so they
                // never reach the caller.
                this.onApiError(error)
            } catch (e: Exception) {
                Log.e("handleApiResponse",e.toString())
            }
        }
    }

    /**
     * Default does nothing; subclasses override it to react to failed responses.
     */
    open fun onApiError(error: Exception){
    }

    companion object {
        public const val ARG_FRAGMENT_SESSION_TIMEOUT = "sessiontimeoutfragment"
        public const val ARG_ACTIVE_COURSE = "active_course"
        public const val ARG_ACTIVE_STORY = "active_story"
        public const val ARG_ACTIVE_CHAPTER = "active_chapter"
        public const val ARG_ACTIVE_USER = "active_user"
    }

    fun checkPermissionsAndRequest(permissions: List<String>) :Boolean{

        // Runtime permissions only exist from API 23, so older devices are treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }



        var hasPermission = true
        var neededPermission = ArrayList<String>()
        permissions.forEach { permission ->
            if(checkSelfPermission(permission) != 0) {
                neededPermission.add(permission)
                hasPermission = false
            }
        }

        if(!hasPermission){
            // Only the missing permissions are requested, with request code 1, and the result
            // arrives asynchronously, so false means the request is pending rather than denied.
            ActivityCompat.requestPermissions(this,neededPermission.toTypedArray(),1);
        }

        return hasPermission



    }

    fun handleError(error: Exception, containerFragment: Int){
        Log.e("handleError", error.localizedMessage ?: error.toString())

        var errortype = ErrorFragment.ERRORTYPE_DATA_FAILURE
        // Network, TLS and request failures map to the no-internet screen; any other exception
        // keeps the data-failure type.
        when(error){
            is UnknownHostException,
            is SocketTimeoutException,
            is SSLException,
            is SSLHandshakeException,
            is RequestException -> {
                errortype = ErrorFragment.ERRORTYPE_NO_INTERNET
            }
            is TokenException -> {
                // After logout, checkAccount finds no authentication and redirects to
                // StartActivity, and the early return skips the error fragment.
                authService.logout {
                    checkAccount()
                    return@logout
                }
                return
            }
            else -> {}
        }

        showErrorFragment(containerFragment, errortype)

    }

    fun showErrorFragment(container: Int, typeException: String){
        Log.e("showErrorFragment", typeException)


        val errorFragment = ErrorFragment.newInstance(typeException)
        val trans = supportFragmentManager.beginTransaction()
        val fragFound = supportFragmentManager.findFragmentByTag("errortag")
        // Only one error fragment exists at a time, so later errors are dropped while the first
        // stays shown. commitAllowingStateLoss lets this commit even after state has been saved.
        if (fragFound == null){
            trans.add(container,errorFragment,"errortag")
            trans.addToBackStack("errortag")
            trans.commitAllowingStateLoss()
        }
    }

    fun showInfoPage(message: String, directLink: DirectLink? = null, location: IntArray = intArrayOf(0, 0)) {
        val trans = supportFragmentManager.beginTransaction()
        val fragFound = supportFragmentManager.findFragmentByTag("infodialog")
        // An existing info dialog is removed in the same transaction that shows the new one, so
        // they never stack.
        if (fragFound != null) {
            trans.remove(fragFound)
        }
        trans.addToBackStack(null)
        val infoButton = findViewById<ImageButton>(R.id.infoButtonView)
        // Without an info button, the caller's location is used as given. The array is mutated in
        // place, and the default value creates a fresh array on each call.
        infoButton?.getLocationInWindow(location)
        // Place the dialog slightly right of and above the info button.
        val offsetX = getDpiTopx(12)
        val offsetY = getDpiTopx(36)
        // For example, a button at (100, 400) ends up at (100 + offsetX, 400 − offsetY), right of
        // and above its top-left corner.
        location[0] += offsetX
        location[1] -= offsetY
        InformationFragment.newInstance(message, directLink, location).show(trans, "infodialog")
    }

    /**
     * Set in onResume from prefs and read there to pick the theme.
     */
    protected var course: Course? = null

 }
