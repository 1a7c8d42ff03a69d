// Stand-in: CameraX is not served here and a camera is a device. Only the member
// PairingQrAnalyzer calls.
package androidx.camera.core

interface ImageInfo {
    val rotationDegrees: Int
}
