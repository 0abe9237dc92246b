// Host stand-in: reads the plug-in's descriptor, META-INF/plugin.xml, as the host does when it loads the plug-in.
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginDescriptor {
  private val root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(PluginDescriptor::class.java.getResourceAsStream("/META-INF/plugin.xml")).documentElement

  fun elements(tag: String): List<Element> = root.getElementsByTagName(tag).let { nodes -> List(nodes.length) { nodes.item(it) as Element } }

  fun newInstance(element: Element, attribute: String): Any = Class.forName(element.getAttribute(attribute)).getDeclaredConstructor().newInstance()

  @Suppress("UNCHECKED_CAST")
  fun <T> instances(tag: String): List<T> = elements(tag).map { newInstance(it, "implementation") as T }
}
