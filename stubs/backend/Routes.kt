// Stand-in for the app's REST backend, part two: the route table of BackendStandIn. One route per
// endpoint of data/networking/TaltazaApi.kt (E1-E83, X1-X5 in the project's notes), plus the web
// routes the app's WebViews open and the event relay the Pusher client stand-in polls. Records are
// kept in the app's JSON names; keys starting with "_" are the stand-in's bookkeeping.
package stubs.backend

/**
 * Registers the backend's HTTP routes with route(method, path, auth). Each handler reads and
 * changes the in-memory records reached through db, list, get, find and sessions, and returns the
 * response body as a map or list, a Raw HTML page or an Upload. The helpers declared inside
 * installRoutes close over those records and are shared by the routes below them, so a helper has
 * to be declared before the first route that calls it. A failed check ends a handler by throwing
 * HttpError with a status, an error code and a description. Mail and push messages are only
 * appended to outbox and pushes, and chat events are handed to relay.
 */
private val PROFILE_FIELDS = listOf("first_name", "last_name", "description", "phone_number", "skype", "linkedin_url", "email",
    "sub_category_id", "image_url", "job_title", "department", "twitter_url", "twitter_username", "linkedin_username", "facebook_url",
    "facebook_username", "instagram_url", "instagram_username", "policy_version_accepted", "first_day")
private val OK: Map<String, Any?> = emptyMap()
private const val MANAGER = 5L
// A 1x1 PNG served for every placeholder image.
private const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

internal fun BackendStandIn.installRoutes() {
    val settings = db.obj("settings")
    fun fail(code: Int, error: String, description: String): Nothing = throw HttpError(code, error, description)
    fun missing(what: String): Nothing = fail(404, "not_found", "No $what")
    fun user(id: Long) = get("users", id, "user")
    fun byEmail(email: String?) = list("users").firstOrNull { email != null && it.str("email").equals(email.trim(), true) }
    fun name(u: Obj) = "${u["first_name"]} ${u["last_name"]}"
    fun has(text: Any?, search: String?) = search.isNullOrBlank() || text?.toString()?.contains(search.trim(), true) == true
    fun mail(to: String?, subject: String, text: String) {
        outbox.add(mutableMapOf("to" to to, "subject" to subject, "text" to text, "at" to now()))
        if (log) println("backend: mail to $to: $subject: $text")
    }
    fun push(userId: Long, data: Map<String, Any?>) = list("_devices").filter { it.long("user") == userId }.forEach {
        pushes.add(mutableMapOf("token" to it["token"], "data" to data.filterValues { v -> v != null }.mapValues { v -> v.value.toString() }))
        if (log) println("backend: push to ${it["token"]}: $data")
    }
    fun userJson(u: Obj): Obj = LinkedHashMap(u).apply { putIfAbsent("user_chat_id", u["id"]); put("is_manager", u.long("_role") == MANAGER) }
    fun hit(o: Map<*, *>, search: String?) = has(o["title"], search) || has(o["description"], search)
    /** Adds a notification to the user's inbox and pushes it to the user's devices. */
    fun notify(userId: Long, type: Long, kind: String, title: Any?, message: String, extra: Map<String, Any?> = emptyMap()) {
        val id = nextId("notifications")
        list("notifications").add((mutableMapOf("id" to id, "_user" to userId, "type" to type, "title" to title, "message" to message,
            "read" to false, "confirmed" to true, "created_at" to now()) + extra).toMutableMap())
        push(userId, mapOf("type" to kind, "title" to title, "body" to message, "id" to id) + extra.mapKeys { if (it.key == "organizationId") "organization_id" else it.key })
    }

    // region Sessions and accounts

    fun authentication(r: Req, s: Session, u: Obj): Obj {
        r.session = s
        return mutableMapOf("resource" to baseUrl, "token_type" to "Bearer", "access_token" to s.access, "expires_in" to settings.long("token_lifetime"),
            "refresh_token" to s.refresh, "role" to u["_role"], "two_fa_enabled" to s.pending2fa)
    }
    fun login(r: Req, u: Obj): Obj {
        val twoFa = u.bool("_two_fa")
        val s = Session(token(12), u.long("id"), token(), token(), System.currentTimeMillis() + settings.long("token_lifetime") * 1000, twoFa, if (twoFa) code() else null)
        sessions.add(s)
        if (twoFa) mail(u.str("email"), "Your login code", "Your login code is ${s.code}")
        u["_last_login"] = now()
        return authentication(r, s, u)
    }

    route("POST", "connect/token", Auth.OPTIONAL) { r ->
        when (r.v("grant_type")) {
            "password" -> {
                val u = byEmail(r.v("username"))
                if (u == null || u.str("_password") != r.v("password")) fail(400, "invalid_grant", "The e-mail address or password is incorrect")
                if (u.bool("_locked")) fail(400, "account_locked", "This account is locked")
                if (u.bool("_revoked")) fail(403, "access_revoked", "Access to this account has been revoked")
                login(r, u)
            }
            "refresh_token" -> {
                val s = sessions.firstOrNull { it.refresh == r.v("refresh_token") } ?: fail(400, "invalid_grant", "The refresh token is unknown or was used already")
                if (System.currentTimeMillis() - s.started > settings.long("session_lifetime") * 1000) {
                    sessions.remove(s)
                    fail(440, "tokentimeout", "The session has timed out")
                }
                s.access = token(); s.refresh = token()
                s.expiresAt = System.currentTimeMillis() + settings.long("token_lifetime") * 1000
                authentication(r, s, user(s.userId))
            }
            else -> fail(400, "unsupported_grant_type", "Unknown grant_type ${r.v("grant_type")}")
        }
    }
    route("POST", "connect/2fa", Auth.PENDING_2FA) { r ->
        val s = r.session!!
        val ok = !s.pending2fa || r.v("login_code")?.trim() == s.code
        if (ok && s.pending2fa) {
            s.pending2fa = false; s.code = null
            if (r.v("disable_checked") == "true") r.me()["_two_fa"] = false
        }
        mapOf("authenticated" to ok)
    }
    route("POST", "connect/sso_url", Auth.OPTIONAL) { r ->
        val u = byEmail(r.v("email"))
        val sso = u?.get("_sso") as? Map<*, *> ?: missing("single sign-on for this e-mail address")
        db["_sso_user"] = u["id"]
        mapOf("endpoint" to sso["endpoint"], "organization_id" to sso["organization_id"], "access_token_route" to "users/access_token")
    }
    // The page the SSO WebView loads last: its body is the Authentication of the user who started SSO.
    route("GET", "users/access_token", Auth.OPTIONAL) { r -> login(r, user(db.long("_sso_user")).also { db.remove("_sso_user") }) }
    // SAMLResponse is taken as a plain e-mail address and matched to a user. In SAML 2.0 it is a
    // base64-encoded XML response, and the service provider verifies its signed assertion before
    // trusting the subject; no such decoding or check happens here.
    route("POST", "users/auth/saml/callback", Auth.OPTIONAL) { r -> login(r, byEmail(r.v("SAMLResponse")) ?: fail(400, "invalid_grant", "Unknown SAML subject")) }
    route("DELETE", "account/logout", Auth.OPTIONAL) { r ->
        sessions.removeIf { it.access == r.v("authentication_token") || it == r.session }
        r.session = null
        OK
    }
    route("POST", "account/recover_password", Auth.OPTIONAL) { r ->
        byEmail(r.v("email"))?.let { mail(it.str("email"), "Reset your password", "${baseUrl}users/password?reset_password_token=${token(10)}") }
        OK
    }
    route("POST", "account/gcm_token", Auth.OPTIONAL) { r ->
        val t = r.v("token") ?: fail(400, "invalid_request", "token is required")
        list("_devices").removeIf { it["token"] == t }
        list("_devices").add(mutableMapOf("token" to t, "user" to r.user?.get("id"), "locale" to r.v("locale"), "os" to r.v("os"), "version" to r.v("notification_version")))
        OK
    }
    route("DELETE", "account/gcm_token", Auth.OPTIONAL) { r -> list("_devices").removeIf { it["token"] == r.v("token") }; OK }

    fun invitation(code: String?) = list("invitations").firstOrNull { it["code"] == code && !it.bool("_used") }
        ?: throw HttpError(404, "invalid_invitation", "This invitation code is unknown or was used already", 104)
    fun accountJson(i: Obj, extra: Map<String, Any?> = emptyMap()): Obj =
        (mutableMapOf<String, Any?>("strong_password" to i["_strong_password"]) + i + extra).toMutableMap()
    fun checkPassword(i: Obj, password: String) {
        val strong = i.bool("_strong_password")
        val ok = password.length >= (if (strong) 8 else 6) && (!strong || listOf(Regex("[a-z]"), Regex("[A-Z]"), Regex("[0-9]")).all { it.containsMatchIn(password) })
        if (!ok) throw HttpError(400, "weak_password", if (strong) "Use at least 8 characters with upper and lower case letters and a digit" else "Use at least 6 characters", 100)
    }
    route("GET", "account/invite", Auth.OPTIONAL) { r -> accountJson(invitation(r.v("invitation_code"))) }
    /** The invitation and e-mail address of a new account, after the checks both account routes make. */
    fun newAccount(r: Req): Pair<Obj, String> {
        val i = invitation(r.v("invitation_code"))
        val email = r.v("email")?.trim() ?: fail(400, "invalid_request", "email is required")
        if (byEmail(email) != null) throw HttpError(400, "email_taken", "An account with this e-mail address exists already", 103)
        checkPassword(i, r.v("password") ?: "")
        return i to email
    }
    route("PUT", "account/validate", Auth.OPTIONAL) { r -> newAccount(r).let { (i, email) -> accountJson(i, mapOf("email" to email)) } }
    route("POST", "account", Auth.OPTIONAL) { r ->
        val (i, email) = newAccount(r)
        val password = r.v("password") ?: ""
        val id = nextId("users")
        val u: Obj = mutableMapOf("id" to id, "email" to email, "first_name" to r.v("first_name"), "last_name" to r.v("last_name"),
            "first_day" to r.v("first_day")?.takeIf { it.isNotBlank() }?.let { it.take(10) + "T00:00:00Z" }, "chat_enabled" to true,
            "show_first_day" to true, "allow_edit_email" to false, "show_checklist_info_popup" to true, "policy_version_accepted" to i["_policy_version"],
            "required_policy" to i["_policy_version"], "policy_link" to i["policy_link"], "_password" to password, "_role" to 3L,
            "_orgs" to i["_orgs"], "_courses" to i["_courses"], "_groups" to r.all("selected_groups[]").map { it.toLong() })
        r.files["image"]?.let { u["image_url"] = store(it) }
        list("users").add(u)
        i["_used"] = true
        (i["_manager"] as? Number)?.toLong()?.let { m ->
            list("new_hires").add(mutableMapOf("id" to nextId("new_hires"), "user" to id, "manager" to m, "approved" to false, "assigned_at" to now(), "show_send_intro" to true))
            notify(m, 4L, "new hire", name(u), "${name(u)} joined and is waiting for your confirmation")
        }
        accountJson(i, mapOf("email" to email, "first_name" to u["first_name"], "last_name" to u["last_name"], "image_url" to u["image_url"], "first_day" to r.v("first_day")))
    }

    // endregion

    // region Profile, organizations, courses

    route("GET", "courses/{id}/profile") { r -> userJson(r.me()) }
    route("POST", "courses/{id}/profile") { r ->
        val u = r.me()
        r.files["image"]?.let { u["image_url"] = store(it) }
        for (key in PROFILE_FIELDS) {
            val value = r.form[key]?.firstOrNull() ?: continue
            if (key == "email" && (!u.bool("allow_edit_email") || value.isBlank())) continue
            u[key] = when (key) {
                "sub_category_id" -> value.toLongOrNull()
                "policy_version_accepted" -> value.toDoubleOrNull()
                "first_day" -> value.take(10) + "T00:00:00Z"
                else -> value
            }
        }
        userJson(u)
    }
    route("GET", "user/followers") { r -> r.me().ids("_followers").mapNotNull { find("users", it) }.map { userJson(it) } }
    route("POST", "users/delete_my_data") { r -> r.me()["data_deletion_requested_at"] = now(); OK }
    route("PUT", "users/checklist_info_popup_seen") { r -> r.me()["show_checklist_info_popup"] = false; OK }
    fun prefs(u: Obj) = mapOf("id" to u["id"], "show_completed_checklist_items" to (u["_show_completed"] ?: true), "user_id" to u["id"])
    route("GET", "user_preferences") { r -> prefs(r.me()) }
    route("POST", "user_preferences") { r -> r.me()["_show_completed"] = r.v("show_completed_checklist_items") == "true"; prefs(r.me()) }

    fun selectedOrg(u: Obj) = (u["_org"] as? Number)?.toLong() ?: u.ids("_orgs").firstOrNull() ?: -1L
    fun orgJson(u: Obj, o: Obj): Obj = LinkedHashMap(o).apply {
        put("selected", o.long("id") == selectedOrg(u)); put("role", u["_role"])
        put("show_message_tutorial", o.bool("show_message_tutorial") && !u.bool("_message_tutorial_seen"))
    }
    route("GET", "organizations") { r -> r.me().ids("_orgs").map { orgJson(r.me(), get("organizations", it)) } }
    route("POST", "set_organization") { r ->
        val id = r.id()
        if (id !in r.me().ids("_orgs")) fail(403, "forbidden", "Not a member of organization $id")
        r.me()["_org"] = id
        orgJson(r.me(), get("organizations", id))
    }

    fun course(u: Obj, id: Long): Obj = if (id in u.ids("_courses")) get("courses", id, "course") else missing("course $id for this user")
    fun storiesOf(courseId: Long) = list("stories").filter { it.long("_course") == courseId }.sortedBy { it.long("id") }
    fun chaptersOf(storyId: Long) = list("chapters").filter { it.long("_story") == storyId }.sortedBy { it.long("id") }
    fun pagesOf(chapterId: Long) = list("pages").filter { it.long("_chapter") == chapterId }.sortedBy { it.long("sequence") }
    fun coursePages(courseId: Long) = storiesOf(courseId).flatMap { s -> chaptersOf(s.long("id")).flatMap { pagesOf(it.long("id")) } }
    fun answer(u: Obj, pageId: Long) = u.obj("_answers")[pageId.toString()] as? Obj
    fun progress(u: Obj, pages: List<Obj>) = if (pages.isEmpty()) 0 else pages.count { answer(u, it.long("id")) != null } * 100 / pages.size
    fun score(u: Obj, pages: List<Obj>) = pages.sumOf { answer(u, it.long("id"))?.long("earned")?.coerceAtLeast(0) ?: 0L }
    fun storyAvailable(u: Obj, s: Obj): Boolean {
        val after = (s["_after"] as? Number)?.toLong() ?: return s.bool("available")
        return progress(u, chaptersOf(after).flatMap { pagesOf(it.long("id")) }) == 100
    }
    fun languages(u: Obj, c: Obj): List<Obj> {
        val chosen = u.obj("_languages")[c.str("id")]
        return c.objs("_languages").map { l -> LinkedHashMap(l).apply { put("selected", if (chosen != null) l["code"] == chosen else l.bool("default")) } }
    }
    fun leaderboard(c: Obj, viewer: Obj): List<Obj> {
        val pages = coursePages(c.long("id"))
        return list("users").filter { c.long("id") in it.ids("_courses") }.map { it to score(it, pages) }.sortedByDescending { it.second }
            .mapIndexed { i, (u, points) ->
                val self = u.long("id") == viewer.long("id")
                mutableMapOf<String, Any?>("position" to i + 1, "name" to if (u.bool("_hide_leaderboard") && !self) "Anonymous" else name(u),
                    "score" to points, "id" to u["id"], "self" to self)
            }
    }
    fun courseJson(u: Obj, c: Obj): Obj {
        val pages = coursePages(c.long("id"))
        val language = languages(u, c).firstOrNull { it.bool("selected") }
        val o: Obj = LinkedHashMap(c)
        ((c["_translations"] as? Map<*, *>)?.get(language?.get("code")) as? Map<*, *>)?.forEach { (k, v) -> o[k.toString()] = v }
        find("organizations", c.long("_org"))?.let { o["customer_id"] = it["id"]; o["customer_name"] = it["name"] }
        o["user_progress"] = progress(u, pages)
        o["user_score"] = score(u, pages)
        o["selected_language"] = language
        o["can_rate"] = c.bool("can_rate") && u.obj("_ratings")[c.str("id")] == null
        o["user_first_day"] = u.str("first_day")?.take(10)
        if (c.bool("show_leaderboard")) o["leaderboards"] = leaderboard(c, u).take(3)
        return o
    }
    route("GET", "courses") { r -> r.me().ids("_courses").map { courseJson(r.me(), get("courses", it)) } }
    route("GET", "courses/{id}") { r -> courseJson(r.me(), course(r.me(), r.id())) }
    route("POST", "courses/{id}/analytics") { r ->
        list("_analytics").add(mutableMapOf("user" to r.uid, "course" to r.id(), "device_type" to r.v("device_type"), "at" to now())); OK
    }
    route("GET", "courses/{id}/languages") { r -> languages(r.me(), course(r.me(), r.id())) }
    route("POST", "courses/{course_id}/select_language") { r ->
        val c = course(r.me(), r.id("course_id"))
        val code = r.v("language_id")
        if (c.objs("_languages").none { it["code"] == code }) fail(400, "invalid_language", "Course ${c["id"]} has no language $code")
        r.me().obj("_languages")["${c["id"]}"] = code
        languages(r.me(), c).first { it.bool("selected") }
    }
    route("POST", "courses/{course_id}/save_rating") { r ->
        val c = course(r.me(), r.id("course_id"))
        val rating = r.v("rating")?.toLongOrNull()?.takeIf { it in 1..5 } ?: fail(400, "invalid_rating", "rating must be 1 to 5")
        r.me().obj("_ratings")["${c["id"]}"] = rating
        OK
    }

    // endregion

    // region Stories, chapters, pages, favourites, search

    fun storyJson(u: Obj, s: Obj): Obj {
        val pages = chaptersOf(s.long("id")).flatMap { pagesOf(it.long("id")) }
        return LinkedHashMap(s).apply { put("progress", progress(u, pages)); put("score", score(u, pages)); put("available", storyAvailable(u, s)) }
    }
    fun chapterJson(u: Obj, ch: Obj): Obj {
        val siblings = chaptersOf(ch.long("_story"))
        val before = siblings.getOrNull(siblings.indexOfFirst { it["id"] == ch["id"] } - 1)
        val locked = ch.bool("chapter_locked") && before != null && progress(u, pagesOf(before.long("id"))) < 100
        val pages = pagesOf(ch.long("id"))
        return LinkedHashMap(ch).apply { put("progress", progress(u, pages)); put("score", score(u, pages)); put("chapter_locked", locked) }
    }
    fun pageJson(u: Obj, p: Obj): Obj = LinkedHashMap(p).apply {
        val a = answer(u, p.long("id"))
        put("is_favorite", p.long("id") in u.ids("_favorites"))
        put("answer", a?.get("answer"))
        put("user_leaderboard_score", a?.get("earned"))
    }
    fun chapter(u: Obj, id: Long): Obj {
        val ch = get("chapters", id, "chapter")
        val s = get("stories", ch.long("_story"), "story")
        course(u, s.long("_course"))
        if (!storyAvailable(u, s) || chapterJson(u, ch).bool("chapter_locked")) fail(403, "locked", "Chapter $id is locked")
        return ch
    }
    fun page(u: Obj, chapterId: Long, pageId: Long): Obj {
        chapter(u, chapterId)
        return pagesOf(chapterId).firstOrNull { it.long("id") == pageId } ?: missing("page $pageId in chapter $chapterId")
    }
    route("GET", "courses/{id}/stories") { r -> storiesOf(course(r.me(), r.id()).long("id")).map { storyJson(r.me(), it) } }
    route("GET", "stories/{id}/chapters") { r ->
        val s = get("stories", r.id(), "story")
        course(r.me(), s.long("_course"))
        chaptersOf(s.long("id")).map { chapterJson(r.me(), it) }
    }
    route("GET", "chapters/{id}/pages") { r -> pagesOf(chapter(r.me(), r.id()).long("id")).map { pageJson(r.me(), it) } }

    /** Turns the posted state into the page's PreviousAnswer and the points it earns. */
    fun record(u: Obj, p: Obj, r: Req): Obj {
        val data = p["data"] as? Map<*, *> ?: emptyMap<String, Any?>()
        val state = r.form.filterKeys { it.startsWith("state[") && !it.endsWith("[]") && it != "state[text]" }.mapKeys { it.key.removeSurrounding("state[", "]") }.mapValues { it.value.last() }
        val arrays = r.form.filterKeys { it.startsWith("state[") && it.endsWith("[]") }.mapKeys { it.key.removeSurrounding("state[", "][]") }.mapValues { e -> e.value.filter { it != "[]" } }
        val old = answer(u, p.long("id"))?.get("answer") as? Map<*, *>
        val chosen = state.filterValues { it == "1" }.keys.mapNotNull { it.toLongOrNull() }.sorted()
        fun correct(key: String) = (data[key] as? List<*>)?.map { it as Map<*, *> }?.filter { it["correct"] == true }?.map { (it["id"] as Number).toLong() }?.sorted()
        fun group(g: String) = (data["assign_to_group_answers"] as? List<*>)?.map { it as Map<*, *> }?.filter { it["group"] == g }?.map { (it["id"] as Number).toLong() }?.sorted()
        val a: Obj = mutableMapOf("update_time" to now())
        var right = true
        when (p.long("type")) {
            5L -> { a["multi_choice_answers"] = chosen; right = chosen == correct("multi_choice_answers") }
            6L -> { a["multi_choice_image_answers"] = chosen; right = chosen == correct("multi_choice_image_answers") }
            7L, 8L -> {
                a["text"] = r.form["state[text]"]?.last() ?: old?.get("text")
                a["image_url"] = r.files["image"]?.let { store(it) } ?: if (r.v("image") == "null") null else old?.get("image_url")
                right = !(data["mandatory_correct"] == true && (a["text"]?.toString().isNullOrEmpty() || (p.long("type") == 8L && a["image_url"] == null)))
            }
            9L -> { a["likert_answers"] = state.mapValues { it.value.toLongOrNull() ?: 0L }; right = state.values.all { (it.toLongOrNull() ?: 0) > 0 } }
            10L, 11L, 12L -> {
                a["order_answers"] = state.filterValues { it.toLongOrNull() != null }.mapValues { it.value.toLong() }
                right = state.isNotEmpty() && state.all { it.key == it.value }
            }
            13L -> {
                val ga = arrays["group_a"].orEmpty().mapNotNull { it.toLongOrNull() }.sorted()
                val gb = arrays["group_b"].orEmpty().mapNotNull { it.toLongOrNull() }.sorted()
                a["group_a"] = ga; a["group_b"] = gb
                right = ga == group("group_a") && gb == group("group_b")
            }
        }
        val points = if (right && data["exclude_from_total_score"] != true) (p["score"] as? Number)?.toLong() ?: 0L else 0L
        val spent = (answer(u, p.long("id"))?.long("time_spent") ?: 0L).coerceAtLeast(0) + (r.v("time_spent")?.toLongOrNull() ?: 0L)
        return mutableMapOf("answer" to a, "earned" to points, "time_spent" to spent, "at" to now())
    }
    route("POST", "chapters/{id}/pages/{page_id}") { r ->
        val u = r.me()
        val p = page(u, r.id(), r.id("page_id"))
        val s = get("stories", get("chapters", r.id()).long("_story"))
        val unlockedBefore = storiesOf(s.long("_course")).filter { storyAvailable(u, it) }.map { it["id"] }
        u.obj("_answers")["${p["id"]}"] = record(u, p, r)
        u["_last_action"] = now()
        // A story whose unlock waits for this one opens now: tell the learner.
        storiesOf(s.long("_course")).filter { it["id"] !in unlockedBefore && storyAvailable(u, it) }.forEach { next ->
            notify(u.long("id"), 2L, "story unlocked", next["title"], "A new story is unlocked: ${next["title"]}",
                mapOf("course_id" to s["_course"], "story_id" to next["id"], "organizationId" to get("courses", s.long("_course"))["_org"]))
        }
        pageJson(u, p)
    }
    route("POST", "chapters/{id}/pages/{page_id}/favorite") { r ->
        val p = page(r.me(), r.id(), r.id("page_id"))
        val favorites = r.me().ids("_favorites")
        favorites.remove(p.long("id"))
        if (r.v("is_favorite") == "1") favorites.add(p.long("id"))
        pageJson(r.me(), p)
    }
    route("GET", "courses/{id}/favorites") { r ->
        val u = r.me()
        val search = r.v("search")
        storiesOf(course(u, r.id()).long("id")).flatMap { s -> chaptersOf(s.long("id")).map { s to it } }.mapNotNull { (s, ch) ->
            val pages = pagesOf(ch.long("id")).filter { it.long("id") in u.ids("_favorites") && has(it["title"], search) }
            if (pages.isEmpty()) null else mapOf("chapter_id" to ch["id"], "chapter_title" to ch["title"], "story_id" to s["id"],
                "pages" to pages.map { mapOf("id" to it["id"], "title" to (it["title"] ?: ""), "chapterId" to ch["id"], "storyId" to s["id"]) })
        }
    }

    fun categories(courseId: Long) = list("information_categories").filter { it.long("_course") == courseId }
    fun items(cat: Obj) = cat.objs("_items")
    route("GET", "courses/{courseId}/search") { r ->
        val u = r.me()
        val c = course(u, r.id("courseId"))
        val text = r.v("text")
        val stories = storiesOf(c.long("id")).filter { storyAvailable(u, it) }
        val chapters = stories.flatMap { chaptersOf(it.long("id")) }
        fun info(type: Long) = categories(c.long("id")).filter { it.long("type") == type }
        mapOf(
            "pages" to chapters.flatMap { ch -> pagesOf(ch.long("id")).filter { hit(it, text) }
                .map { mapOf("name" to it["title"], "story_id" to ch["_story"], "chapter_id" to ch["id"], "id" to it["id"]) } },
            "stories" to stories.filter { has(it["title"], text) }.map { mapOf("name" to it["title"], "id" to it["id"], "image_url" to it["image_url"]) },
            "glossaries" to info(1).flatMap { cat -> items(cat).filter { hit(it, text) }
                .map { mapOf("name" to it["title"], "category_id" to cat.long("id"), "id" to it["id"], "image_url" to it["image_url"]) } },
            "faqs" to info(3).flatMap { cat -> items(cat).filter { hit(it, text) }
                .map { mapOf("name" to it["title"], "category_id" to cat.long("id"), "id" to it["id"]) } },
            "chapters" to chapters.filter { has(it["title"], text) }.map { mapOf("name" to it["title"], "story_id" to it["_story"], "image_url" to it["image_url"], "id" to it["id"]) },
            "checklists" to list("checklists").filter { it.long("_course") == c.long("id") && has(it["title"], text) }
                .map { mapOf("name" to it["title"], "category_id" to it["checklist_category_id"], "id" to it["id"], "checked" to (it.long("id") in u.ids("_ticks"))) },
            "people" to info(2).flatMap { cat -> cat.ids("_people").mapNotNull { find("users", it) }.filter { has(name(it), text) || has(it["job_title"], text) }
                .map { mapOf("name" to name(it), "category_id" to cat.long("id"), "id" to it["id"], "image_url" to it["image_url"]) } })
    }

    // endregion

    // region Checklists, knowledge base, notifications

    fun checklist(u: Obj, c: Obj) = mapOf(
        "checklist_title" to c["_checklist_title"],
        "checklists" to list("checklists").filter { it.long("_course") == c.long("id") }.sortedBy { it.long("sequence") }
            .map { LinkedHashMap(it).apply { put("checked", it.long("id") in u.ids("_ticks")) } },
        "sub_categories" to list("checklist_categories").filter { it.long("_course") == c.long("id") })
    route("GET", "courses/{id}/checklists") { r -> checklist(r.me(), course(r.me(), r.id())) }
    route("POST", "courses/{course_id}/checklists/{id}") { r ->
        val c = course(r.me(), r.id("course_id"))
        val item = list("checklists").firstOrNull { it.long("id") == r.id() && it.long("_course") == c.long("id") } ?: missing("checklist item ${r.id()}")
        val ticks = r.me().ids("_ticks")
        ticks.remove(item.long("id"))
        if (r.v("checked") == "1") ticks.add(item.long("id"))
        checklist(r.me(), c)["checklists"]
    }

    route("GET", "courses/{id}/information_categories") { r ->
        categories(course(r.me(), r.id()).long("id")).map { mapOf("id" to it.str("id"), "title" to it["title"], "type" to it["type"]) }
    }
    route("GET", "information_categories/{id}") { r ->
        val u = r.me()
        val cat = list("information_categories").firstOrNull { it.str("id") == r.v("id") && it.long("_course") in u.ids("_courses") }
            ?: fail(404, "not_found", "No information category ${r.v("id")}")
        val search = r.v("search")
        val found = items(cat).filter { (hit(it, search)) && it["id"] !in u.ids("_signed") }
        val key = mapOf(1L to "glossary", 3L to "faq", 4L to "files", 5L to "signings")[cat.long("type")]
        mutableMapOf<String, Any?>("sub_categories" to cat["sub_categories"]).apply {
            if (key != null) put(key, found)
            if (cat.long("type") == 2L) put("people", cat.ids("_people").mapNotNull { find("users", it) }.filter { has(name(it), search) || has(it["job_title"], search) }.map { userJson(it) })
        }
    }
    route("GET", "information_categories/signings/{id}") { r ->
        list("information_categories").filter { it.long("type") == 5L && it.long("_course") in r.me().ids("_courses") }
            .flatMap { items(it) }.firstOrNull { it.long("id") == r.id() } ?: missing("signing ${r.id()}")
    }
    // Web pages of a signing: the document with its three outcomes, and the page they lead to.
    route("GET", "signing/{id}", Auth.OPTIONAL) { r ->
        val links = listOf("signing_complete", "decline", "cancel").joinToString(" | ") { "<a href=\"${baseUrl}signed?id=${r.id()}&event=$it\">$it</a>" }
        BackendStandIn.Raw("<html><body><h1>Document ${r.id()}</h1><p>$links</p></body></html>", "text/html")
    }
    route("GET", "signed", Auth.OPTIONAL) { r ->
        if (r.v("event") == "signing_complete") r.user?.ids("_signed")?.add(r.id())
        BackendStandIn.Raw("<html><body>${r.v("event")}</body></html>", "text/html")
    }
    route("POST", "courses/{id}/knowledge_item_viewed") { r ->
        r.me().objs("_viewed").add(mutableMapOf("course" to r.id(), "item_id" to r.v("item_id"), "item_type" to r.v("item_type"), "at" to now())); OK
    }

    route("GET", "notifications") { r ->
        val u = r.me()
        val c = (u.ids("_courses").firstOrNull())?.let { find("courses", it) }
        mapOf("title" to c?.get("notification_title"), "notifications" to list("notifications").filter { it.long("_user") == u.long("id") }.sortedByDescending { it.str("created_at") })
    }
    fun notification(r: Req) = list("notifications").firstOrNull { it.long("id") == r.id("notificationId") && it.long("_user") == r.uid }
        ?: fail(404, "not_found", "No notification ${r.v("notificationId")}")
    route("PUT", "notifications/{notificationId}/mark_as_read") { r -> notification(r)["read"] = true; mapOf("data" to "Marked as read") }
    route("PUT", "notifications/{notificationId}/mark_as_confirmed") { r -> notification(r)["confirmed"] = true; mapOf("data" to "Marked as confirmed") }

    // endregion

    // region Leaderboards

    fun teamsBoard(c: Obj, viewer: Obj): List<Obj> {
        val full = leaderboard(c, viewer)
        return c.obj("_leaderboard").objs("teams").map { t ->
            val rows = full.filter { it.long("id") in t.ids("members") }
            mutableMapOf<String, Any?>("name" to t["name"], "id" to t["id"], "score" to rows.sumOf { it.long("score") }, "self" to (viewer.long("id") in t.ids("members")))
        }.sortedByDescending { it.long("score") }.mapIndexed { i, row -> row.apply { put("position", i + 1) } }
    }
    route("GET", "courses/{course_id}/leaderboards") { r ->
        val c = course(r.me(), r.id("course_id"))
        val board = c.obj("_leaderboard")
        mapOf("individual" to leaderboard(c, r.me()), "overall" to teamsBoard(c, r.me()), "wave" to board["wave"], "due_date" to board["due_date"], "story" to board["story"])
    }
    route("GET", "courses/{course_id}/leaderboards/{searchType}") { r ->
        val c = course(r.me(), r.id("course_id"))
        val type = r.v("searchType")
        val all = when (type) {
            "individual" -> leaderboard(c, r.me())
            "overall" -> teamsBoard(c, r.me())
            else -> missing("leaderboard $type")
        }.filter { has(it["name"], r.v("search")) }
        val size = settings.long("page_size").toInt()
        val page = (r.v("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        mapOf(type to all.drop((page - 1) * size).take(size), "next_page" to if (all.size > page * size) page + 1 else null)
    }
    route("GET", "courses/{course_id}/leaderboards/{user_id}/profile") { r ->
        val c = course(r.me(), r.id("course_id"))
        val u = user(r.id("user_id"))
        if (c.long("id") !in u.ids("_courses")) fail(404, "not_found", "User ${u["id"]} is not in this course")
        val board = c.obj("_leaderboard")
        val pages = coursePages(c.long("id")).associateBy { it.str("id") }
        val self = u.long("id") == r.uid
        val row = leaderboard(c, r.me()).first { it.long("id") == u.long("id") }
        mapOf("name" to row["name"], "team" to board.objs("teams").firstOrNull { u.long("id") in it.ids("members") }?.get("name"),
            "score" to row["score"], "group_anonymity" to u.bool("_hide_leaderboard"), "how_to_earn" to board["how_to_earn"],
            "points_history" to listOf(mapOf("score" to row["score"], "position" to row["position"], "active" to true)),
            "recent_activities" to (u.obj("_answers").entries.filter { it.key in pages }.groupBy { (it.value as Obj).str("at")?.take(10) }.map { (day, list) ->
                mapOf("action" to "Answered ${list.size} page(s)", "date" to day, "score" to list.sumOf { (it.value as Obj).long("earned") },
                    "details" to list.map { mapOf("action" to pages[it.key]?.get("title"), "score" to (it.value as Obj).long("earned")) })
            }.sortedByDescending { it["date"].toString() }.takeIf { self || !u.bool("_hide_leaderboard") } ?: emptyList<Any>()))
    }
    route("PUT", "courses/{course_id}/leaderboards/anonymity") { r -> course(r.me(), r.id("course_id")); r.me()["_hide_leaderboard"] = r.v("hide") == "true"; OK }

    // endregion

    // region Chat

    fun userChannel(id: Long) = "private-user-$id"
    fun channel(c: Obj) = "private-conversation-${c["id"]}"
    fun members(c: Obj) = c.ids("members")
    fun chatUser(u: Obj, viewer: Long, c: Obj?): Obj = mutableMapOf("user_id" to u["id"], "first_name" to u["first_name"], "last_name" to u["last_name"],
        "image_url" to u["image_url"], "job_title" to u["job_title"], "department" to u["department"], "phone_number" to u["phone_number"],
        "email" to (u["email"] ?: ""), "description" to u["description"], "linkedin_url" to u["linkedin_url"], "skype" to u["skype"],
        "is_self" to (u.long("id") == viewer), "is_admin" to (c != null && c.long("admin") == u.long("id")), "removed" to (c != null && u.long("id") !in members(c)))
    fun messageJson(m: Obj, viewer: Long): Obj = mutableMapOf("message_id" to m["id"], "timestamp" to m["timestamp"], "type" to m["type"],
        "message_text" to m["text"], "message_url" to m["url"], "sender_id" to m["sender"], "sender" to find("users", m.long("sender"))?.let { chatUser(it, viewer, null) },
        "message_type" to m["mime"], "message_size" to m["size"], "message_filename" to m["filename"])
    fun conversationJson(c: Obj, viewer: Long): Obj {
        val last = c.objs("messages").lastOrNull()
        return mutableMapOf("id" to c["id"], "channel_id" to channel(c), "channel_name" to c["name"], "channel_avatar" to c["avatar"],
            "other_users" to members(c).mapNotNull { find("users", it) }.map { chatUser(it, viewer, c.takeIf { it.bool("group") }) },
            "last_message" to last?.get("text"), "last_message_user_id" to last?.get("sender"), "last_message_timestamp" to last?.get("timestamp"),
            "last_message_type" to last?.get("type"), "last_message_seen" to (last == null || viewer in last.ids("read_by")), "created_at" to c["created_at"],
            "is_removed" to (c.bool("removed") || viewer in c.ids("_hidden")), "is_archived" to (viewer in c.ids("_archived")))
    }
    fun conversation(id: Long, viewer: Long): Obj = list("conversations").firstOrNull { it.long("id") == id && viewer in members(it) }
        ?: missing("conversation $id")
    fun privateWith(a: Long, b: Long) = list("conversations").firstOrNull { !it.bool("group") && members(it).toSet() == setOf(a, b) }
    fun event(c: Obj, m: Obj): Obj = mutableMapOf("channel_id" to channel(c), "user_id" to m["sender"],
        "message" to mapOf("id" to m["id"], "body" to m["text"], "sender_id" to m["sender"], "message_type" to m["type"], "conversation_id" to c["id"],
            "created_at" to m["timestamp"], "attachment" to m["url"]?.let { mapOf("url" to it, "type" to m["mime"], "filename" to m["filename"], "size" to m["size"]) }),
        "group_id" to if (c.bool("group")) c["id"] else null, "group_name" to c["name"], "group_avatar" to c["avatar"],
        "other_users" to members(c).mapNotNull { find("users", it) }.map { chatUser(it, -1, c.takeIf { it.bool("group") }) })
    /** Adds a message and publishes it: on the conversation's channel and on each member's own channel. */
    fun send(c: Obj, sender: Long, text: String?, file: Upload?, type: Long = if (file == null) 1L else if (file.type.startsWith("image")) 2L else 3L, isNew: Boolean = false,
             url: String? = null, mime: String? = null): Obj {
        val m: Obj = mutableMapOf("id" to (list("conversations").flatMap { it.objs("messages") }.maxOfOrNull { it.long("id") } ?: 0L) + 1, "sender" to sender,
            "type" to type, "text" to text, "timestamp" to now(), "read_by" to mutableListOf(sender))
        file?.let { m["url"] = store(it); m["mime"] = it.type; m["size"] = "${it.bytes.size}"; m["filename"] = it.filename }
        url?.let { m["url"] = it; m["mime"] = mime; m["filename"] = it.substringAfterLast('/') }
        c.objs("messages").add(m)
        c.ids("_hidden").clear()
        val group = c.bool("group")
        val name = if (group) "new_group_message_notification" else "new_message_notification"
        relay.publish(channel(c), name, event(c, m))
        members(c).forEach { member ->
            relay.publish(userChannel(member), if (isNew) (if (group) "new_group_conversation" else "new_conversation") else name, event(c, m))
            if (member != sender) find("users", sender)?.let { s ->
                push(member, mapOf("type" to "new message", "title" to (c["name"] ?: name(s)), "body" to (text ?: m["filename"]), "name" to s["first_name"],
                    "conversation_id" to c["id"]))
            }
        }
        return m
    }
    fun newConversation(group: Boolean, members: List<Long>, extra: Map<String, Any?> = emptyMap()): Obj =
        (mutableMapOf<String, Any?>("id" to (list("conversations").maxOfOrNull { it.long("id") } ?: 500L) + 1, "group" to group,
            "members" to members.distinct().toMutableList(), "created_at" to now(), "messages" to mutableListOf<Obj>()) + extra).toMutableMap().also { list("conversations").add(it) }
    fun removeMember(c: Obj, member: Long) {
        members(c).remove(member)
        val data = mapOf("group_id" to c["id"], "user_id" to member)
        relay.publish(channel(c), "member_removed_from_group", data)
        relay.publish(userChannel(member), "member_removed_from_group", data)
    }
    fun chatUsers(u: Obj) = list("users").filter { o -> o.long("id") != u.long("id") && o.bool("chat_enabled") && o.ids("_orgs").any { it in u.ids("_orgs") } }

    route("GET", "chat/conversations") { r ->
        mapOf("private_notifications" to userChannel(r.uid), "conversations" to list("conversations")
            .filter { r.uid in members(it) && !(r.uid in it.ids("_hidden") && !it.bool("group")) }.map { conversationJson(it, r.uid) }
            .sortedByDescending { (it["last_message_timestamp"] ?: it["created_at"]).toString() })
    }
    route("GET", "chat/{messages_user_id}") { r ->
        conversationJson(privateWith(r.uid, r.id("messages_user_id")) ?: fail(404, "not_found", "No conversation with user ${r.v("messages_user_id")}"), r.uid)
    }
    route("GET", "chat/members") { r -> chatUsers(r.me()).map { chatUser(it, r.uid, null) } }
    route("POST", "chat/conversations") { r ->
        val json = r.json as? Map<*, *>
        val body = json?.get("message") as? Map<*, *>
        val type = json?.get("message_to")?.toString() ?: r.v("message_to")
        val to = (body?.get("to") as? Number)?.toLong() ?: r.v("message[to]")?.toLongOrNull() ?: fail(400, "invalid_request", "message[to] is required")
        val text = body?.get("body")?.toString() ?: r.v("message[body]")
        val file = r.files["message[attachment]"]
        var isNew = false
        val c = if (type == "group") conversation(to, r.uid).also { if (it.bool("removed")) fail(403, "removed", "This group has been removed") }
        else privateWith(r.uid, to) ?: run {
            val other = chatUsers(r.me()).firstOrNull { it.long("id") == to } ?: missing("chat member $to")
            isNew = true
            newConversation(false, listOf(r.uid, other.long("id")))
        }
        send(c, r.uid, text, file, isNew = isNew)
        mapOf("channel_id" to channel(c), "conversation_id" to c["id"])
    }
    route("POST", "chat/groups") { r ->
        val allowed = chatUsers(r.me()).map { it.long("id") }
        val users = r.all("group[users][]").map { it.toLong() }.filter { it in allowed }
        val c = newConversation(true, listOf(r.uid) + users, mapOf("name" to (r.v("group[name]") ?: "Group"), "admin" to r.uid,
            "avatar" to r.files["group[avatar]"]?.let { store(it) }))
        send(c, r.uid, "${name(r.me())} created the group", null, 4L, isNew = true)
        mapOf("id" to c["id"], "name" to c["name"], "channel_id" to channel(c), "avatar_url" to c["avatar"],
            "members" to members(c).mapNotNull { find("users", it) }.map { chatUser(it, r.uid, c) })
    }
    route("PUT", "chat/groups/{group_id}") { r ->
        val c = conversation(r.id("group_id"), r.uid)
        if (!c.bool("group") || c.long("admin") != r.uid) fail(403, "forbidden", "Only the group's admin can change it")
        r.v("group[name]")?.let { c["name"] = it }
        r.files["group[avatar]"]?.let { c["avatar"] = store(it) }
        if (r.form.containsKey("group[users][]")) {
            val allowed = chatUsers(r.me()).map { it.long("id") }
            val wanted = (listOf(r.uid) + r.all("group[users][]").map { it.toLong() }.filter { it in allowed }).toSet()
            members(c).filter { it !in wanted }.forEach { removeMember(c, it) }
            val added = wanted.filter { it !in members(c) }
            members(c).addAll(added)
            added.forEach { relay.publish(userChannel(it), "new_group_conversation", event(c, c.objs("messages").last())) }
        }
        OK
    }
    route("PUT", "chat/messages/{message_id}") { r ->
        val m = list("conversations").filter { r.uid in members(it) }.flatMap { it.objs("messages") }.firstOrNull { it.long("id") == r.id("message_id") }
            ?: fail(404, "not_found", "No message ${r.v("message_id")}")
        if (r.v("message_read") == "true" && r.uid !in m.ids("read_by")) m.ids("read_by").add(r.uid)
        OK
    }
    route("PUT", "chat/conversations/{conversation_id}/remove") { r ->
        val c = conversation(r.id("conversation_id"), r.uid)
        when {
            !c.bool("group") -> c.ids("_hidden").add(r.uid)
            c.long("admin") == r.uid -> {
                send(c, r.uid, "This group has been removed", null, 4L)
                c["removed"] = true
                relay.publish(userChannel(r.uid), "member_removed_from_group", mapOf("group_id" to c["id"], "user_id" to r.uid))
            }
            else -> removeMember(c, r.uid)
        }
        OK
    }
    route("GET", "chat/conversations/{conversation_id}/messages") { r ->
        // A conversation not created yet is asked for by the receiver's id: it has no messages.
        val c = list("conversations").firstOrNull { it.long("id") == r.id("conversation_id") && r.uid in members(it) }
        mapOf("messages" to (c?.objs("messages") ?: emptyList<Obj>()).map { messageJson(it, r.uid) })
    }
    route("PUT", "chat/conversations/{conversation_id}/archive") { r ->
        val archived = conversation(r.id("conversation_id"), r.uid).ids("_archived")
        archived.remove(r.uid)
        if (r.v("value") == "true") archived.add(r.uid)
        OK
    }
    route("POST", "chat/messages/tutorial_seen") { r -> r.me()["_message_tutorial_seen"] = true; OK }

    fun signature(socketId: String, channelName: String) = "${settings["pusher_key"]}:${hmac(settings.str("pusher_secret") ?: "", "$socketId:$channelName")}"
    route("POST", "chat/pusher/auth") { r ->
        val name = r.v("channel_name") ?: ""
        val allowed = name == userChannel(r.uid) || list("conversations").any { channel(it) == name && r.uid in members(it) }
        if (!allowed) fail(403, "forbidden", "No access to channel $name")
        mapOf("auth" to signature(r.v("socket_id") ?: "", name))
    }
    // The event relay the Pusher client stand-in talks to.
    route("POST", "pusher/connect", Auth.OPTIONAL) { r ->
        if (r.v("key") != settings["pusher_key"]) fail(401, "invalid_key", "Unknown application key")
        // Pusher gives a client its socket_id in a pusher:connection_established event once a
        // WebSocket is open. Here connecting is a single HTTP request whose key is compared with
        // the pusher_key setting, and an unknown key gives HTTP 401 rather than a WebSocket error
        // event.
        mapOf("socket_id" to relay.open())
    }
    route("POST", "pusher/subscribe", Auth.OPTIONAL) { r ->
        val socket = r.v("socket_id") ?: ""
        val name = r.v("channel_name") ?: ""
        // In Pusher's pusher:subscribe message, the auth field is the "key:signature" string
        // itself. This route instead expects auth to hold the JSON body returned by
        // chat/pusher/auth, and compares its auth member with the signature recomputed for this
        // socket and channel. Anything that does not parse to an object with an auth member is
        // rejected with 403.
        val auth = (r.v("auth")?.let { runCatching { parse(it) }.getOrNull() } as? Map<*, *>)?.get("auth")
        if (auth != signature(socket, name)) fail(403, "invalid_signature", "Invalid signature for $name")
        relay.subscribe(socket, name)
        OK
    }
    route("POST", "pusher/unsubscribe", Auth.OPTIONAL) { r -> relay.unsubscribe(r.v("socket_id") ?: "", r.v("channel_name") ?: ""); OK }
    route("POST", "pusher/disconnect", Auth.OPTIONAL) { r -> relay.drop(r.v("socket_id") ?: ""); OK }
    // Pusher delivers channel events over the open WebSocket as they happen. Here the client has
    // to request them, and this route fetches them from relay.poll for the given socket_id.
    route("GET", "pusher/events", Auth.OPTIONAL, locked = false) { r -> mapOf("events" to relay.poll(r.v("socket_id") ?: "", 20_000)) }

    // endregion

    // region Manager

    fun manager(r: Req): Obj = r.me().also { if (it.long("_role") != MANAGER) fail(403, "forbidden", "Only managers can do this") }
    fun daysUntil(stamp: String?): Long? = stamp?.let {
        val day = java.time.LocalDate.parse(it.take(10))
        java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(java.time.ZoneOffset.UTC), day)
    }
    fun where(p: Obj): Pair<Obj, Obj> = get("chapters", p.long("_chapter")).let { ch -> ch to get("stories", ch.long("_story")) }
    fun courseStatus(u: Obj, c: Obj): Obj {
        val pages = coursePages(c.long("id"))
        val total = pages.filter { (it["data"] as? Map<*, *>)?.get("exclude_from_total_score") != true }.sumOf { (it["score"] as? Number)?.toLong() ?: 0L }
        val achieved = score(u, pages)
        val done = progress(u, pages)
        val answered = pages.mapNotNull { p -> answer(u, p.long("id"))?.let { p to it } }
        return mutableMapOf("id" to c["id"], "name" to c["title"], "image_url" to c["image_url"], "progress" to done,
            "status" to when { done == 100 -> 3L; done > 0 -> 2L; else -> 1L }, "score" to if (total > 0) achieved * 100 / total else 0L,
            "achieved_score" to achieved, "total_score" to total, "checklists" to checklist(u, c),
            "essays" to answered.filter { it.first.long("type") in listOf(7L, 8L) }.map { (p, a) ->
                val (ch, s) = where(p)
                val given = a["answer"] as Map<*, *>
                mapOf("question" to p["title"], "answer" to given["text"], "image" to given["image_url"], "essay_type" to p["type"],
                    "chapter_title" to ch["title"], "story_title" to s["title"], "answered_on" to a["at"])
            },
            "likert_scales" to answered.filter { it.first.long("type") == 9L }.map { (p, a) ->
                val (ch, s) = where(p)
                val given = (a["answer"] as Map<*, *>)["likert_answers"] as? Map<*, *> ?: emptyMap<String, Any?>()
                val questions = ((p["data"] as? Map<*, *>)?.get("likert_answers") as? List<*>)?.map { it as Map<*, *> } ?: emptyList()
                mapOf("page_title" to p["title"], "chapter_title" to ch["title"], "story_title" to s["title"],
                    "likert_answers" to questions.map { q -> mapOf("question" to q["title"], "answer" to ((given[q["key"].toString()] as? Number)?.toLong() ?: 0L)) })
            })
    }
    fun newHireJson(rel: Obj): Obj {
        val u = user(rel.long("user"))
        val statuses = u.ids("_courses").mapNotNull { find("courses", it) }.map { courseStatus(u, it) }
        val last = u.str("_last_action") ?: u.str("_last_login")
        val idle = last?.let { -(daysUntil(it) ?: 0L) }
        val totals = statuses.sumOf { it.long("total_score") }
        val value = if (totals > 0) statuses.sumOf { it.long("achieved_score") } * 100.0 / totals else 0.0
        val start = daysUntil(u.str("first_day"))
        return LinkedHashMap(userJson(u)).apply {
            putAll(mapOf("show_send_intro" to rel.bool("show_send_intro"), "management_approved" to rel.bool("approved"), "assigned_at" to rel["assigned_at"],
                "requested" to rel.bool("requested"), "user_chat_id" to u["id"], "courses_status" to statuses, "last_visit" to u["_last_login"],
                "user_first_day" to u["first_day"], "days_since_last_action" to idle, "last_action_course_id" to statuses.firstOrNull()?.get("id"),
                "last_action" to when { statuses.any { it.long("status") == 3L } -> 3L; u["_last_action"] != null -> 2L; u["_last_login"] != null -> 1L; else -> 0L },
                "user_first_day_status" to when (start) { 0L -> 1L; 1L -> 2L; in 2L..7L -> 3L; in 8L..30L -> 4L; else -> 0L },
                "performance_value" to value,
                "performance_status" to when { idle == null || idle > 7 -> 2L; value >= 80 -> 3L; value < 50 -> 1L; else -> 0L }))
        }
    }
    fun relations(r: Req, approved: Boolean?) = list("new_hires").filter { it.long("manager") == r.uid && (approved == null || it.bool("approved") == approved) }
        .filter { rel -> find("users", rel.long("user"))?.let { has(name(it), r.v("search")) || has(it["email"], r.v("search")) } == true }
    fun relation(r: Req, id: Long) = list("new_hires").firstOrNull { it.long("manager") == r.uid && it.long("user") == id } ?: fail(404, "not_found", "New hire $id is not on your list")
    fun paged(r: Req, rels: List<Obj>): Map<String, Any?> {
        val size = settings.long("page_size").toInt()
        val page = (r.v("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return mapOf("new_hires" to rels.drop((page - 1) * size).take(size).map { newHireJson(it) }, "next_page" to if (rels.size > page * size) page + 1 else null, "total_count" to rels.size)
    }
    fun learners(m: Obj) = list("users").filter { u -> u.long("_role") == 3L && u.ids("_orgs").any { it in m.ids("_orgs") } }
    fun sendIntro(m: Obj, hire: Obj) {
        val intro = m.obj("_intro")
        val c = privateWith(m.long("id"), hire.long("id"))
        val conversation = c ?: newConversation(false, listOf(m.long("id"), hire.long("id")))
        val text = listOfNotNull(intro["title"], intro["description"]).joinToString("\n\n").ifEmpty { "Hello ${hire["first_name"]}, welcome!" }
        send(conversation, m.long("id"), text, null, isNew = c == null)
        (intro["video_url"] ?: intro["image_url"])?.let { url ->
            send(conversation, m.long("id"), null, null, if (intro["video_url"] != null) 3L else 2L, url = url.toString(), mime = if (intro["video_url"] != null) "video/mp4" else "image/jpeg")
        }
    }

    route("GET", "manager/newhires/confirmed") { r -> manager(r); paged(r, relations(r, true)) }
    route("GET", "manager/newhires/pending") { r -> manager(r); paged(r, relations(r, false)) }
    route("GET", "manager/newhires") { r -> manager(r); relations(r, true).map { newHireJson(it) } }
    route("GET", "manager/newhires/list") { r ->
        val mine = list("new_hires").filter { it.long("manager") == r.uid }.map { it.long("user") }
        learners(manager(r)).filter { it.long("id") !in mine && (has(name(it), r.v("search")) || has(it["email"], r.v("search"))) }.map { u ->
            newHireJson(mutableMapOf("user" to u["id"], "approved" to false, "requested" to list("new_hires").any { it.long("user") == u.long("id") }))
        }
    }
    route("POST", "manager/newhires") { r ->
        val u = learners(manager(r)).firstOrNull { it.long("id") == r.id() } ?: missing("new hire ${r.id()}")
        if (list("new_hires").none { it.long("manager") == r.uid && it.long("user") == u.long("id") })
            list("new_hires").add(mutableMapOf("id" to nextId("new_hires"), "user" to u["id"], "manager" to r.uid, "approved" to true, "assigned_at" to now(), "show_send_intro" to true))
        OK
    }
    route("DELETE", "manager/newhires/{id}") { r -> manager(r); list("new_hires").remove(relation(r, r.id())); OK }
    route("GET", "manager/newhires/{id}") { r -> manager(r); newHireJson(relation(r, r.id())) }
    route("GET", "manager/newhires/available_managers") { r ->
        val m = manager(r)
        list("users").filter { u -> u.long("_role") == MANAGER && u.long("id") != m.long("id") && u.ids("_orgs").any { it in m.ids("_orgs") } }.map { userJson(it) }
    }
    route("POST", "manager/newhires/{id}/forward") { r ->
        val m = manager(r)
        val rel = relation(r, r.id())
        val hire = user(r.id())
        val target = r.v("manager_id")?.toLongOrNull()?.let { user(it) } ?: byEmail(r.v("email")) ?: run {
            val email = r.v("email")?.trim()?.takeIf { it.contains("@") } ?: fail(400, "invalid_request", "manager_id or a valid email is required")
            mutableMapOf<String, Any?>("id" to nextId("users"), "email" to email, "first_name" to (r.v("first_name") ?: ""), "last_name" to (r.v("last_name") ?: ""), "chat_enabled" to true,
                "_password" to token(6), "_role" to MANAGER, "_orgs" to m.ids("_orgs").toMutableList(), "_courses" to mutableListOf<Long>()).also {
                list("users").add(it)
                mail(email, "You have been invited", "${name(m)} asked you to guide ${name(hire)}: ${baseUrl}invite?email=$email")
            }
        }
        if (target.long("_role") != MANAGER || target.long("id") == m.long("id")) fail(400, "invalid_manager", "${name(target)} cannot take this new hire")
        val existing = list("new_hires").firstOrNull { it.long("manager") == target.long("id") && it.long("user") == hire.long("id") }
        when (r.v("event")) {
            "forward" -> if (existing == null) { rel["manager"] = target["id"]; rel["approved"] = false; rel["requested"] = true } else list("new_hires").remove(rel)
            "assign" -> if (existing == null) list("new_hires").add(mutableMapOf("id" to nextId("new_hires"), "user" to hire["id"], "manager" to target["id"],
                "approved" to false, "requested" to true, "assigned_at" to now(), "show_send_intro" to true))
            else -> fail(400, "invalid_event", "event must be forward or assign")
        }
        notify(target.long("id"), 4L, "new hire", name(hire), "${name(m)} ${r.v("event")}ed ${name(hire)} to you")
        OK
    }
    route("POST", "manager/newhires/{new_hire_id}/manager_approved") { r ->
        val m = manager(r)
        val rel = relation(r, r.id("new_hire_id"))
        if (r.v("approved") == "true") {
            rel["approved"] = true; rel["assigned_at"] = now()
            if (r.v("send_intro_message") == "true") { sendIntro(m, user(rel.long("user"))); rel["show_send_intro"] = false }
        } else list("new_hires").remove(rel)
        OK
    }
    route("POST", "manager/newhires/{new_hire_id}/send_introduction_message") { r ->
        val rel = relation(r, r.id("new_hire_id"))
        sendIntro(manager(r), user(rel.long("user")))
        rel["show_send_intro"] = false
        OK
    }
    route("GET", "manager/newhires/{id}/courses/{course_id}/stories") { r ->
        manager(r)
        val u = user(relation(r, r.id()).long("user"))
        storiesOf(course(u, r.id("course_id")).long("id")).map { s ->
            val pages = chaptersOf(s.long("id")).flatMap { pagesOf(it.long("id")) }
            mapOf("id" to s["id"], "title" to s["title"], "image_url" to s["image_url"], "progress" to progress(u, pages), "achieved_score" to score(u, pages),
                "total_score" to pages.sumOf { (it["score"] as? Number)?.toLong() ?: 0L })
        }
    }
    route("GET", "manager/newhires/{id}/stories/{story_id}/chapters") { r ->
        manager(r)
        val u = user(relation(r, r.id()).long("user"))
        val s = get("stories", r.id("story_id"), "story")
        course(u, s.long("_course"))
        chaptersOf(s.long("id")).map { ch -> mapOf("id" to ch["id"], "title" to ch["title"], "progress" to progress(u, pagesOf(ch.long("id"))), "score" to score(u, pagesOf(ch.long("id")))) }
    }
    fun managerChecklist(r: Req): Map<String, Any?> {
        val rels = relations(r, true)
        val items = list("manager_checklists").sortedBy { it.long("sequence") }
        return mapOf("checklist_title" to db["manager_checklist_title"], "sub_categories" to list("manager_checklist_categories"),
            "checklists" to rels.flatMap { rel -> items.map { mapOf("user" to userJson(user(rel.long("user"))),
                "checklistitem" to LinkedHashMap(it).apply { put("checked", it.long("id") in rel.ids("_ticks")) }) } },
            "filters" to mapOf("users" to rels.map { user(it.long("user")) }.map { mapOf("id" to it["id"], "full_name" to name(it), "job_title" to it["job_title"],
                "image_url" to it["image_url"], "selected" to true) }))
    }
    route("GET", "manager/checklists") { r -> manager(r); managerChecklist(r) }
    route("POST", "manager/checklists/{id}") { r ->
        manager(r)
        val item = get("manager_checklists", r.id(), "checklist item")
        val ticks = relation(r, r.id("user_id")).ids("_ticks")
        ticks.remove(item.long("id"))
        if (r.v("checked") == "1") ticks.add(item.long("id"))
        managerChecklist(r)
    }
    route("GET", "manager/introduction") { r -> manager(r).obj("_intro") }
    route("POST", "manager/introduction") { r ->
        val intro = manager(r).obj("_intro")
        r.v("title")?.let { intro["title"] = it }
        r.v("description")?.let { intro["description"] = it }
        r.files["image"]?.let { intro["image_url"] = store(it); intro["video_url"] = null }
        r.files["video"]?.let { intro["video_url"] = store(it); intro["image_url"] = null }
        OK
    }
    route("GET", "manager/tips") { r ->
        manager(r)
        val tips = db.obj("tips")
        mapOf("tab_title" to tips["tab_title"], "sub_categories" to tips["sub_categories"], "tips" to tips.objs("tips").filter { t ->
            (t["_language"] == null || t["_language"] == r.v("language_id")) && (has(t["title"], r.v("search")) || has(t["description"], r.v("search")))
        })
    }

    // endregion

    // region HR form

    fun hrForm(u: Obj, courseId: Long): Obj = list("hr_forms").firstOrNull { it.long("_course") == courseId && courseId in u.ids("_courses") }
        ?: missing("HR form for course $courseId")
    fun questions(q: Map<*, *>): List<Map<*, *>> = listOf(q) + ((q["group_questions"] as? List<*>).orEmpty().map { it as Map<*, *> }.flatMap { questions(it) }) +
        listOfNotNull(((q["sub_question"] as? Map<*, *>)?.get("question") as? Map<*, *>)?.let { questions(it) }).flatten()
    fun formQuestions(u: Obj) = u.ids("_courses").mapNotNull { id -> list("hr_forms").firstOrNull { it.long("_course") == id } }
        .flatMap { f -> f.objs("categories").flatMap { c -> c.objs("category_questions").flatMap { questions(it) } } }
    fun withAnswers(q: Map<*, *>, answers: Obj): Obj = q.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to v }.apply {
        put("answer", answers[q["id"].toString()])
        (q["group_questions"] as? List<*>)?.let { put("group_questions", it.map { g -> withAnswers(g as Map<*, *>, answers) }) }
        (q["sub_question"] as? Map<*, *>)?.let { s -> put("sub_question", mapOf("answer" to s["answer"], "question" to withAnswers(s["question"] as Map<*, *>, answers))) }
    }
    fun answerFor(r: Req, id: Long?): Obj {
        val q = formQuestions(r.me()).firstOrNull { (it["id"] as? Number)?.toLong() == id } ?: missing("HR form question $id")
        return r.me().obj("_hr_answers").obj(q["id"].toString()).apply { put("question_id", q["id"]); put("answer_last_modified", now()) }
    }
    fun saveAnswers(r: Req) {
        val given = ((r.json as? Map<*, *>)?.get("answer_data") as? List<*>) ?: fail(400, "invalid_request", "answer_data is required")
        given.map { it as Map<*, *> }.forEach { a ->
            val answer = answerFor(r, (a["question_id"] as? Number)?.toLong())
            listOf("text_answer", "multiple_choice_answer", "image_url", "file_url", "file_name", "file_size").filter { a.containsKey(it) }.forEach { answer[it] = a[it] }
        }
    }
    route("GET", "form") { r ->
        val f = hrForm(r.me(), r.id("course_id"))
        val answers = r.me().obj("_hr_answers")
        LinkedHashMap(f).apply { put("categories", f.objs("categories").map { c -> LinkedHashMap(c).apply {
            put("category_questions", c.objs("category_questions").map { withAnswers(it, answers) }) } }) }
    }
    route("POST", "form") { r -> saveAnswers(r); r.me()["_hr_submitted"] = now(); OK }
    route("PUT", "form/save/{category_id}") { r -> saveAnswers(r); OK }
    route("POST", "form/save_file") { r ->
        val answer = answerFor(r, r.v("question_id")?.toLongOrNull())
        val file = r.files["file"]
        answer["file_url"] = file?.let { store(it) }
        answer["file_name"] = file?.filename
        answer["file_size"] = file?.let { "${it.bytes.size}" }
        answer
    }
    route("POST", "form/save_image") { r ->
        val answer = answerFor(r, r.v("question_id")?.toLongOrNull())
        answer["image_url"] = store(r.files["image"] ?: fail(400, "invalid_request", "image is required"))
        answer
    }

    // endregion

    // Uploaded files and placeholder images.
    route("GET", "files/{id}/{name}", Auth.OPTIONAL) { r -> get("_uploads", r.id()).get("upload") as Upload }
    route("GET", "images/{name}", Auth.OPTIONAL) { _ -> Upload("image.png", "image/png", java.util.Base64.getDecoder().decode(PNG)) }
    // Documents such as the privacy policy: a one-page PDF that shows the document's name.
    route("GET", "docs/{name}", Auth.OPTIONAL) { r ->
        val text = "BT /F1 18 Tf 72 770 Td (${r.v("name")!!.replace(Regex("[()\\\\]"), "")}) Tj ET"
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        Upload(r.v("name")!!, "application/pdf", pdf.toString().toByteArray(Charsets.US_ASCII))
    }
}
