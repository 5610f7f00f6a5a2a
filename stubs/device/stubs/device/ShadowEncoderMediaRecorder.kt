// Stand-in for the device's video encoder: Robolectric's MediaRecorder encodes nothing and writes no
// file, so this shadow writes at the output path what an encoder would, once the recorder is started.
package stubs.device

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class ShadowEncoderMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        // An MPEG-4 file opens with its ftyp box: size 28, brand isom, version 0x200, isom/iso2/mp41.
        val ftyp = byteArrayOf(0, 0, 0, 28) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isomiso2mp41".toByteArray()
        // Writes only a header, where a real recorder writes the encoded video into the file.
        outputPath?.let { File(it).writeBytes(ftyp) }
    }
}
