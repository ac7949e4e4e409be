// Stand-in for ML Kit's RemoteModelManager (not served here). Models are kept in memory: a model
// counts as downloaded from the first time it is asked for until the process ends.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.concurrent.ConcurrentHashMap

class RemoteModelManager private constructor() {
    private val downloaded: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void?> {
        downloaded.add(model.language)
        return Tasks.forResult(null)
    }

    fun isDownloaded(language: String): Boolean = language in downloaded

    fun <T> getDownloadedModels(type: Class<T>): Task<Set<T>> =
        Tasks.forResult(downloaded.map { TranslateRemoteModel.Builder(it).build() }.filterIsInstance(type).toSet())

    companion object {
        private val instance = RemoteModelManager()
        fun getInstance(): RemoteModelManager = instance
    }
}
