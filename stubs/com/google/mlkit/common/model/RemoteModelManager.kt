// Stand-in for ML Kit's RemoteModel and RemoteModelManager: no model server can be reached here,
// so a download completes at once and the manager keeps, for the process, which models it holds.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

abstract class RemoteModel(val modelName: String)

class RemoteModelManager private constructor() {
    private val downloaded = HashSet<String>()

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void> {
        downloaded += model.modelName
        return Tasks.forResult(null)
    }

    fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(model.modelName in downloaded)

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
