/*
 * Runs the looping broadcast on the activity's main handler. Each run either plays the next
 * uploaded voice clip or speaks the next loop script, then reschedules itself from that playback's
 * completion callback. If nothing can play, it polls again after 2400 ms. It advances the
 * activity's shared loopCursor and stops rescheduling once isLoopRunning is false or sentryMode is
 * on.
 */
package com.solnefen.digitalhuman

class LoopRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Returning here without posting ends the chain; it needs a new post to restart.
        if (!activity.isLoopRunning || activity.engine.sentryMode) return
        if (!activity.isCurrentlySpeaking) {
            val recordings = activity.engine.uploadedAudioClips
            val scripts = activity.engine.loopScripts

            if (activity.engine.useUploadedVoiceFirst && recordings.isNotEmpty()) {
                // The modulo wraps the cursor. For example, with cursor 5 and 3 clips, index 2 is
                // chosen, and with 2 scripts the caption is script 1.
                val voice = recordings[activity.loopCursor % recordings.size]
                val caption = if (scripts.isNotEmpty()) scripts[activity.loopCursor % scripts.size] else "主播原声录音自动代播中..."
                activity.loopCursor++

                activity.speechEngine.playUploadedVoiceRecording(
                    filePath = voice,
                    label = "原声录音代播",
                    subtitle = caption
                ) {
                    // The state is checked again because it may have changed while the clip was
                    // playing.
                    if (activity.isLoopRunning && !activity.engine.sentryMode) {
                        activity.mainHandler.postDelayed(this, 2600)
                    }
                }
                return // 退出等待，由原声播放完成的回调异步接管下轮调度
            } else if (scripts.isNotEmpty()) {
                val script = scripts[activity.loopCursor % scripts.size]
                activity.loopCursor++

                activity.speakOnStage(script, "循环播报") {
                    if (activity.isLoopRunning && !activity.engine.sentryMode) {
                        activity.mainHandler.postDelayed(this, 3000)
                    }
                }
                return
            }
        }

        // This is reached while speech is already playing, or when there are neither clips nor
        // scripts.
        if (activity.isLoopRunning && !activity.engine.sentryMode) {
            activity.mainHandler.postDelayed(this, 2400)
        }
    }
}
