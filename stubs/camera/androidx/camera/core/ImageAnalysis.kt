// Stand-in: CameraX is not served here and a camera is a device. Only what PairingQrAnalyzer
// implements and what a screen and a host need to hand frames to an analyzer.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var target: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    fun clearAnalyzer() {
        target = null
    }

    /**
     * Hands one frame to the set analyzer on its executor. With no analyzer set the frame is
     * closed and false is returned.
     */
    fun deliver(image: ImageProxy): Boolean {
        val (executor, analyzer) = target ?: run { image.close(); return false }
        executor.execute { analyzer.analyze(image) }
        return true
    }

    /**
     * The stand-in's camera, in place of binding the use case to a lifecycle: a screen binds the
     * ImageAnalysis it shows and unbinds it when it leaves, and a host hands frames to
     * ImageAnalysis.bound?.deliver(frame).
     */
    companion object {
        @Volatile
        var bound: ImageAnalysis? = null
            private set

        fun bind(analysis: ImageAnalysis) {
            bound = analysis
        }

        fun unbind(analysis: ImageAnalysis) {
            if (bound === analysis) bound = null
        }
    }
}
