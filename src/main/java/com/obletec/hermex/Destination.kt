/*
 * Enumerates sixteen destinations; declaration order fixes each constant's ordinal.
 */
package com.obletec.hermex

enum class Destination {
    HOME, CHAT, WORKSPACE, GIT, TASKS, KANBAN, SKILLS, MEMORY, USAGE,
    SETTINGS, BOTS, ROOMS, MODELS, ENVIRONMENT, PLUGINS, PROJECTS
}
