/*
 * A concrete service that inherits all its behaviour from InternalStrobeService;
 * App.stopSoundService stops it by this class.
 */
package today.app.musicstrobe;

public class ServiceInternalMonitorExtended extends InternalStrobeService {
}
