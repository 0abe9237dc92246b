// The example: plays the host's part, one command a line from standard input (see README); plug-in calls run on the event dispatch thread.
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.File
import javax.swing.SwingUtilities

/**
 * Runs block on the event dispatch thread and waits; anything it throws comes back wrapped in an
 * InvocationTargetException, which the catch at the bottom unwraps.
 */
fun edt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

fun main() {
  System.setProperty("java.awt.headless", "true")
  val project = ProjectManager.getInstance().openProject("example")
  val manager = FollowMeManager.getInstance(project)
  val toolWindows = ToolWindowManager.getInstance(project)
  // Maps each joined guest's name to the lifetime its user was registered with; leave terminates
  // that lifetime and forgets the name, which drops the user.
  val guests = HashMap<String, LifetimeDefinition>()
  val balloons = mutableListOf<Notification>()
  // Keeps every balloon posted to this project, in order, for the balloons command.
  project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
    override fun notify(notification: Notification) {
      balloons.add(notification)
    }
  })
  // Uses the same setting and default that LogUploader writes to, so report can spot the files
  // that appear here.
  val uploads = File(System.getProperty("host.upload.path", "uploads"))

  fun client(name: String) = manager.users.entries.firstOrNull { it.value.name == name }?.key ?: error("no user named $name")
  fun name(clientId: ClientId) = manager.users[clientId]?.name
  fun toolWindow(id: String) = toolWindows.getToolWindow(id) as? ToolWindowEx ?: error("no tool window $id")
  fun panel(id: String) = toolWindow(id).getDecorator().headerComponent as? EditorNotificationPanel
  // Gives one line per tool window, such as Terminal: notice "text" (tooltip); a window that was
  // never shown has no content manager yet and prints not shown.
  fun notice(id: String) = panel(id)?.let { "$id: notice \"${it.text}\" (${it.toolTipText})" }
                           ?: "$id: " + if (toolWindow(id).contentManagerIfCreated == null) "not shown" else "no notice"

  println("ready")
  // readLine gives null at end of input, which ends the sequence and the loop.
  for (line in generateSequence(::readLine)) {
    // A blank line splits to one empty word, so words[0] always exists and the empty branch skips
    // the line; "  follow a  b" gives follow, a and b.
    val words = line.trim().split(Regex("\\s+"))
    // A missing argument fails with the index asked for: "follow a" asks for index 2 and prints
    // follow takes 2 argument(s).
    fun arg(index: Int) = words.getOrNull(index) ?: error("${words[0]} takes $index argument(s)")
    try {
      when (words[0]) {
        "" -> {}
        "join" -> edt {
          check(arg(1) !in guests) { "${arg(1)} has joined already" }
          // The lifetime is nested in the project lifetime, so closing the project also ends every
          // guest still joined.
          val lifetime = project.lifetime.createNested().also { guests[arg(1)] = it }
          // The client id is guest: plus the name, while the display name is the bare name, which
          // later commands look users up by.
          manager.registerUser(lifetime, ClientId("guest:${arg(1)}"), arg(1))
        }
        "leave" -> edt { (guests.remove(arg(1)) ?: error("no guest named ${arg(1)}")).terminate() }
        "follow" -> edt { manager.registerFollower(client(arg(1)), client(arg(2))) }
        "unfollow" -> edt { manager.unregisterFollower(client(arg(1))) }
        "users" -> edt {
          manager.users.values.forEach {
            // Prints null for connected when the manager holds no properties for that user.
            println("${it.name}: colour bucket ${it.colorBucket}, connected ${manager.getUserProperties(it.userId)?.connected?.value}")
          }
        }
        "followers" -> edt { manager.followers.forEach { (who, whom) -> println("${name(who)} follows ${name(whom)}") } }
        "balloons" -> balloons.forEach { println("${it.displayId}: ${it.content}") }
        "show" -> edt { toolWindow(arg(1)).show(); println(notice(arg(1))) }
        "close" -> edt { (panel(arg(1)) ?: error("no notice on ${arg(1)}")).clickCloseButton() }
        "windows" -> edt { toolWindows.toolWindowIds.forEach { println(notice(it)) } }
        "call" -> edt { manager.telephonyUsersCounter.value = arg(1).toInt() }
        "ui" -> System.setProperty("host.new.ui", mapOf("new" to "true", "classic" to "false")[arg(1)] ?: error("ui takes new or classic"))
        "group" -> {
          // The group asks to be updated on a background thread: this one.
          val event = AnActionEvent(project)
          // The !! fails when plugin.xml declares no CWM.CallMainGroup; update records its verdict
          // in the fresh event's presentation, which starts enabled and visible.
          ActionManager.getInstance().getAction("CWM.CallMainGroup")!!.update(event)
          println(if (event.presentation.isEnabledAndVisible) "shown" else "hidden")
        }
        "report" -> {
          val before = uploads.list().orEmpty().toSet()
          edt { ActionManager.getInstance().getAction("CWM.ReportIssue")!!.actionPerformed(AnActionEvent(project)) }
          // Keeps only the names that appeared during the action; each upload gets a new id, so a
          // repeated report is counted afresh.
          val uploaded = uploads.list().orEmpty().toSet() - before
          println(if (uploaded.isEmpty()) "nothing was collected" else "uploaded as ${uploaded.joinToString()}")
        }
        "balloonids" -> BalloonIdsHolder.getExtensions().flatMap { it.getBalloonIds() }.forEach(::println)
        "quit" -> break
        else -> error("unknown command ${words[0]}")
      }
    }
    catch (e: Exception) {
      println("error: ${(e.cause ?: e).message}")
    }
  }
  // Terminates the project lifetime, which also ends the nested lifetimes of guests that never
  // left.
  ProjectManager.getInstance().closeProject(project)
}
