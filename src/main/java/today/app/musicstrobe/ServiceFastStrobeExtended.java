/*
 * A concrete service that inherits all its behaviour from FastStrobeService; App.stopSoundService
 * stops it by this class.
 */
package today.app.musicstrobe;

public class ServiceFastStrobeExtended extends FastStrobeService {
}
