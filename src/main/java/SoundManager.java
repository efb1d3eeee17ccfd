/*
 * Owns the game's four sounds: three tone sequences built from the byte arrays and a 1500 Hz, 100
 * ms beep, all created in the static initializer. initialize must run before any playSound call
 * with a nonzero code, because it stores the MIDlet whose soundOn flag gates playback. playSound
 * maps integer codes to sounds and stops everything on code 0.
 */
import com.nokia.mid.sound.Sound;

public class SoundManager {

	static Sound introSound;

	static Sound bgmSound;

	static Sound endSound;

	static Sound beepSound;

	private static ParaMIDlet midlet;

	static void initialize(ParaMIDlet paraMIDlet) {
		midlet = paraMIDlet;
		// 255 is the top of the Nokia Sound gain range, so the beep plays at full gain.
		beepSound.setGain(255);
	}

	public static void playSound(int sound) {
		if (sound == 0) {
			bgmSound.stop();
			endSound.stop();
			introSound.stop();
			beepSound.stop();
		} else if (bgmSound.getState() != 0 && endSound.getState() != 0
				&& introSound.getState() != 0
				&& beepSound.getState() != 0 && midlet.soundOn) {
			// A sound starts only when no sound reports state 0, which is Sound.SOUND_PLAYING, and
			// sound is enabled; otherwise the request is dropped, not queued. Codes other than 1,
			// 8, 6 and 2 do nothing, and play(1) plays once.
			if (sound == 1)
				bgmSound.play(1);
			else if (sound == 8)
				endSound.play(1);
			else if (sound == 6)
				introSound.play(1);
			else if (sound == 2)
				beepSound.play(1);
		}
	}
	
	
	
	/**
	 * Tone-format data handed to the intro Sound; the bytes are passed through unparsed here.
	 */
	static byte introSoundData[] = { 2, 74, 58, 64, 4, 0, 41, 28, -125, -108,
			73, 26, 18, -95, 58, 20, -95, 90, 22, -95, 122, 24, -95, -102, 26,
			-95, -70, 28, -94, -120, -48, -107, 9, -48, 0 };

	static byte bgmSoundData[] = { 2, 74, 58, 64, 4, 1, -1, 28, 77, 4, -30, 78,
			36, -30, 76, -120, 54, -125, 113, 55, 19, 113, 54, 68, -111, 65, 24,
			-111, -119, 24, -111, 33, 52, 19, -119, 56, -109, -119, 50, 19, 65,
			56, -109, -119, 56, -109, 34, 13, -96, -36, 77, -60, -36, 77, -111,
			36, 80, 70, 36, 98, 70, 36, 72, 77, 4, -30, 78, 36, -30, 76, -124,
			-48, 78, 36, -30, 78, 36, -38, 89, -92, -38, -125, 104, 55, 19,
			113, 55, 19, 109, 73, 22, -96, -37, 82, 69, 4, 98, 70, 36, 98, 69,
			-92, -38, 69, -92, -48, 78, 36, -30, 78, 42, 35, 20, -101, -119,
			-88, -101, -119, -88, -96, -44, 82, 77, 4, -30, 78, 36, -30, 77,
			-91, -102, 77, -88, 54, -125, 113, 55, 19, 113, 54, -44, -111, 106,
			13, -75, 36, 80, 70, 36, 98, 70, 36, 90, 77, -92, 90, 77, 4, -30,
			78, 36, -30, -94, 49, 73, -72, -102, -119, -72, -102, -118, 13, 69,
			36, -30, 106, 42, 39, 20, -109, -119, -88, -88, -100, 74, -60, -76,
			74, -60, -100, 74, -60, -100, 80, 110, 41, 45, 19, 113, 65, -72,
			-92, -76, 77, -60, -36, 84, 70, 41, 55, 19, 81, 55, 18, -47, 35,
			19, 17, 81, 24, -92, -116, 76, 69, 68, 98, -109, 113, 53, 19, 113,
			81, 104, -107, -119, 24, -92, -100, 77, 69, 68, -30, -110, 113, 53,
			21, 19, -119, 88, -106, -119, -120, -106, -119, 88, -111, -118, 73,
			-60, -44, 84, 78, 41, 39, 19, 81, 81, 56, -107, -119, 104, -107,
			-119, 56, -107, -119, 56, -96, -36, 82, 90, 38, -30, -125, 113, 73,
			104, -101, -119, -72, -88, -116, 82, 110, 38, -94, 110, 37, -94,
			70, 38, 34, -94, 49, 73, 24, -104, -118, -120, -59, 38, -30, 106,
			38, -30, -94, -47, 43, 18, 49, 73, 56, -102, -118, -119, -59, 36,
			-30, 106, 42, 39, 18, -79, 45, 19, 17, 45, 18, -79, 0 };

	static byte endSoundData[] = { 2, 74, 58, 64, 4, 0, -117, 16, -125, 81,
			73, 88, -102, -118, -120, -59, 38, -94, 86, 40, 45, 20, -111, -119,
			104, -103, -119, 104, -111, -118, 10, -60, -28, 82, 86, 38, 34, 86,
			40, 57, 18, -47, 73, 24, -106, -119, -104, -106, -119, 24, -96,
			-44, 82, 86, 38, -94, -94, 49, 73, -88, -107, -118, 11, 69, 36, 98,
			90, 38, 98, 90, 36, 98, -126, -79, 57, 20, -107, -119, -120, -107,
			-118, 14, 68, -76, 82, 70, 37, -94, 102, 37, -94, 70, 32, 0 };

	static {
		// Static initializers run in textual order, so this block sees the arrays above already
		// filled; moving it above them would pass null.
		introSound = new Sound(introSoundData, Sound.FORMAT_TONE);
		bgmSound = new Sound(bgmSoundData, Sound.FORMAT_TONE);
		endSound = new Sound(endSoundData, Sound.FORMAT_TONE);
		beepSound = new Sound(1500, 100);
	}
}
