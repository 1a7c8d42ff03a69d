// Host stand-in: Robolectric's android.system.Os cannot open a directory (ErrnoException EIO),
// which the app does to fsync one. This shadow, registered for every run in
// robolectric.properties, does the real work through a FileChannel: open, fsync, close.
package com.jalvovia.stubs.host

import android.system.Os
import java.io.FileDescriptor
import java.nio.channels.FileChannel
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Os::class)
class ShadowOs {
    companion object {
        private val channels = ConcurrentHashMap<FileDescriptor, FileChannel>()

        @JvmStatic
        @Implementation
        fun open(path: String, flags: Int, mode: Int): FileDescriptor =
            FileDescriptor().also { channels[it] = FileChannel.open(Paths.get(path)) }

        @JvmStatic
        @Implementation
        fun fsync(descriptor: FileDescriptor) {
            channels.getValue(descriptor).force(true)
        }

        @JvmStatic
        @Implementation
        fun close(descriptor: FileDescriptor) {
            channels.remove(descriptor)?.close()
        }
    }
}
