// Host stand-in: projects with their services, and the manager that opens and closes them.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.ide.progress.runSuspending
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

class Project(val name: String) {
  val messageBus = MessageBus()
  internal val definition = LifetimeDefinition()
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    val element = PluginDescriptor.elements("projectService").first { it.getAttribute("serviceInterface") == serviceClass.name }
    Class.forName(element.getAttribute("serviceImplementation")).getConstructor(Project::class.java).newInstance(this)
  })
}

object ProjectManager {
  val openProjects = CopyOnWriteArrayList<Project>()

  fun getInstance() = this

  fun openProject(name: String) = Project(name).also { project ->
    openProjects.add(project)
    // Runs the activities on the event dispatch thread and waits for them, whereas the platform
    // runs them later in a background coroutine.
    SwingUtilities.invokeAndWait {
      PluginDescriptor.instances<ProjectActivity>("postStartupActivity").forEach { runSuspending { it.execute(project) } }
    }
  }

  fun closeProject(project: Project) {
    openProjects.remove(project)
    SwingUtilities.invokeAndWait { project.definition.terminate() }
  }
}
