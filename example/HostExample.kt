// The example: plays the host's part. It opens a project through the host stand-in, then runs one command a line
// from standard input and prints what the plug-in gives back. Calls into the plug-in run on the event dispatch thread.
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

fun <T> edt(block: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

fun main() {
  System.setProperty("java.awt.headless", "true")
  val project = ProjectManager.getInstance().openProject("example")
  val manager = FollowMeManager.getInstance(project)
  val toolWindows = ToolWindowManager.getInstance(project)
  val guests = HashMap<String, LifetimeDefinition>()
  val balloons = mutableListOf<Notification>()
  project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
    override fun notify(notification: Notification) {
      balloons.add(notification)
      println("balloon: ${notification.content}")
    }
  })
  val uploads = File(System.getProperty("host.upload.path", "uploads"))

  fun client(name: String) = manager.users.entries.firstOrNull { it.value.name == name }?.key ?: error("no user named $name")
  fun name(clientId: ClientId) = manager.users[clientId]?.name
  fun notice(id: String): String {
    val toolWindow = toolWindows.getToolWindow(id) as? ToolWindowEx ?: error("no tool window $id")
    if (toolWindow.contentManagerIfCreated == null) return "$id: not shown"
    val panel = toolWindow.getDecorator().headerComponent as? EditorNotificationPanel ?: return "$id: no notice"
    return "$id: notice \"${panel.text}\" (${panel.toolTipText})"
  }

  println("ready; commands: join NAME, leave NAME, follow WHO WHOM, unfollow WHO, users, followers, balloons, " +
          "show TOOLWINDOW, close TOOLWINDOW, windows, call N, ui new|classic, group, report, balloonids, quit")
  for (line in generateSequence(::readLine)) {
    val words = line.trim().split(Regex("\\s+"))
    fun arg(index: Int) = words.getOrNull(index) ?: error("${words[0]} takes ${index} argument(s)")
    try {
      when (words[0]) {
        "" -> {}
        "join" -> edt {
          check(arg(1) !in guests) { "${arg(1)} has joined already" }
          val lifetime = project.lifetime.createNested().also { guests[arg(1)] = it }
          manager.registerUser(lifetime, ClientId("guest:${arg(1)}"), arg(1))
        }
        "leave" -> edt { (guests.remove(arg(1)) ?: error("no guest named ${arg(1)}")).terminate() }
        "follow" -> edt { manager.registerFollower(client(arg(1)), client(arg(2))) }
        "unfollow" -> edt { manager.unregisterFollower(client(arg(1))) }
        "users" -> edt {
          manager.users.values.forEach {
            println("${it.name}: colour bucket ${it.colorBucket}, connected ${manager.getUserProperties(it.userId)?.connected?.value}")
          }
        }
        "followers" -> edt { manager.followers.forEach { (who, whom) -> println("${name(who)} follows ${name(whom)}") } }
        "balloons" -> balloons.forEach { println("${it.displayId}: ${it.content}") }
        "show" -> println(edt { (toolWindows.getToolWindow(arg(1)) ?: error("no tool window ${arg(1)}")).show(); notice(arg(1)) })
        "close" -> edt {
          val toolWindow = toolWindows.getToolWindow(arg(1)) as? ToolWindowEx ?: error("no tool window ${arg(1)}")
          (toolWindow.getDecorator().headerComponent as? EditorNotificationPanel ?: error("no notice on ${arg(1)}")).clickCloseButton()
        }
        "windows" -> edt { toolWindows.toolWindowIds.forEach { println(notice(it)) } }
        "call" -> edt { manager.telephonyUsersCounter.value = arg(1).toInt() }
        "ui" -> System.setProperty("host.new.ui", mapOf("new" to "true", "classic" to "false")[arg(1)] ?: error("ui takes new or classic"))
        "group" -> {
          // The group asks to be updated on a background thread: this one.
          val event = AnActionEvent(project)
          ActionManager.getInstance().getAction("CWM.CallMainGroup")!!.update(event)
          println(if (event.presentation.isEnabledAndVisible) "shown" else "hidden")
        }
        "report" -> {
          val before = uploads.list().orEmpty().toSet()
          edt { ActionManager.getInstance().getAction("CWM.ReportIssue")!!.actionPerformed(AnActionEvent(project)) }
          val uploaded = uploads.list().orEmpty().toSet() - before
          println(if (uploaded.isEmpty()) "nothing was collected" else "uploaded as ${uploaded.joinToString()}")
        }
        "balloonids" -> BalloonIdsHolder.getExtensions().flatMap { it.getBalloonIds() }.forEach(::println)
        "quit" -> break
        else -> error("unknown command ${words[0]}")
      }
    }
    catch (e: Exception) {
      println("error: ${e.message}")
    }
  }
  ProjectManager.getInstance().closeProject(project)
}
