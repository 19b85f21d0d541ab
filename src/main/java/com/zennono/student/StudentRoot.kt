/*
 * Gates the whole UI on the view model's loggedIn flow and, once logged in, switches screens by a
 * single remembered route string. Routes are plain names, plus "exam/<id>" for one exam being
 * taken. Screens change the route through the shared navigate lambda or through their own
 * callbacks. The six names in mainTabRoutes get the bottom bar. Every other route gets a back
 * handler instead.
 */
package com.zennono.student

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zennono.student.ui.AppViewModel
import com.zennono.student.ui.components.DashboardBottomBar
import com.zennono.student.ui.screens.AttendanceScreen
import com.zennono.student.ui.screens.ExamTakeScreen
import com.zennono.student.ui.screens.ExamsScreen
import com.zennono.student.ui.screens.HomeScreen
import com.zennono.student.ui.screens.LecturesScreen
import com.zennono.student.ui.screens.LibraryScreen
import com.zennono.student.ui.screens.LoginScreen
import com.zennono.student.ui.screens.NotificationsScreen
import com.zennono.student.ui.screens.SubjectsScreen
import com.zennono.student.ui.screens.WeekScreen
import com.zennono.student.ui.theme.SaTheme

/**
 * These routes show the bottom bar and leave system back to the platform. "library",
 * "notifications" and any "exam/…" route are outside this set, so back is intercepted on them.
 */
private val mainTabRoutes = setOf(
    "home",
    "week",
    "subjects",
    "lectures",
    "exams",
    "attendance",
)

/**
 * The app's root: the log-in screen until a token is saved, then the current route ("home" first).
 * The bottom bar lies over the main tabs; system back leaves any other route.
 */
@Composable
fun StudentRoot() {
    SaTheme {
        val vm: AppViewModel = viewModel()
        val loggedIn by vm.loggedIn.collectAsState()
        if (!loggedIn) {
            LoginScreen(vm)
        } else {
            // The route is remembered only inside the logged-in branch. Logging out drops this
            // branch from composition, so the next log-in starts again at "home".
            var route by remember { mutableStateOf("home") }
            // Remembered so HomeScreen and the bottom bar receive the same lambda instance on
            // every recomposition.
            val navigate = remember { { to: String -> route = to } }
            BackHandler(enabled = route !in mainTabRoutes) {
                // An exam being taken goes back to the exam list. Library and notifications go
                // back to home.
                route = if (route.startsWith("exam/")) "exams" else "home"
            }
            Box(Modifier.fillMaxSize()) {
                when (route) {
                    "week" -> WeekScreen()
                    "subjects" -> SubjectsScreen()
                    "lectures" -> LecturesScreen()
                    "exams" -> ExamsScreen(onOpenExam = { id -> route = "exam/$id" })
                    "attendance" -> AttendanceScreen()
                    "library" -> LibraryScreen()
                    "notifications" -> NotificationsScreen()
                    else -> if (route.startsWith("exam/")) {
                        // A non-numeric id such as "exam/abc" becomes 0 instead of throwing.
                        ExamTakeScreen(route.removePrefix("exam/").toIntOrNull() ?: 0, onSubmitted = { route = "exams" })
                    } else {
                        // Any route not matched above lands here, "home" included.
                        HomeScreen(vm, onNavigate = navigate)
                    }
                }
                // Drawn after the screen inside the Box, so it sits on top. HomeScreen pads its
                // bottom by DashboardBottomOverlayInset to stay clear of it.
                if (route in mainTabRoutes) {
                    DashboardBottomBar(Modifier.align(Alignment.BottomCenter), currentRoute = route, onNavigate = navigate)
                }
            }
        }
    }
}
