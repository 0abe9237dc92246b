// Host stand-in: where an action runs in a remote session.
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
  interface Frontend : ActionRemoteBehaviorSpecification
}
