// IntelliJ Platform stand-in: projects and their light services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Project(val basePath: String) : Disposable {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    val name: String get() = File(basePath).name

    fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(
        services[serviceClass] ?: synchronized(services) {
            // Any class with a public Project constructor becomes a service on first request; the
            // platform only serves registered or @Service classes.
            services.getOrPut(serviceClass) { serviceClass.getConstructor(Project::class.java).newInstance(this) }
        }
    )

    override fun dispose() {
        services.values.forEach { (it as? Disposable)?.dispose() }
        services.clear()
    }
}

class ProjectManager {
    private val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project> get() = projects.toTypedArray()

    fun loadAndOpenProject(path: String): Project = Project(File(path).absolutePath).also { projects += it }

    fun closeAndDispose(project: Project): Boolean {
        projects -= project
        project.dispose()
        return true
    }

    companion object {
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance(): ProjectManager = instance
    }
}

interface DumbAware
