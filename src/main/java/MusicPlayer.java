/*
 * Plays game music through one shared MIDI Player kept in static fields, so the constructor must
 * run before play. The constructor renames each track in place to its ".mid" file when that
 * resource exists and to ".unknown" otherwise, counting both. play maps a sound id to a track
 * through GameWorld tables, rebuilds the player only for a new track and honours track priority.
 * stop halts the player and forgets the current track.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MusicPlayer {
    private static boolean muted = false;
    public static boolean enabled = true;
    private static Player player;
    private static String[] trackNames;
    private static int currentTrack = -1;
    private static int trackCount;
    private static int midiCount;
    private static int unknownCount;
    private static int volume;
    private static boolean singleTrack;
    private static boolean failed = false;

    public MusicPlayer(String[] names) {
        trackNames = names;
        trackCount = names.length;
        midiCount = 0;
        unknownCount = 0;

        // The caller's array is changed in place. play accepts only track indices below midiCount,
        // so with names {a, b, c} where only a and b exist, c is never played.
        for(int i = 0; i < trackCount; ++i) {
            if (Resources.exists(trackNames[i] + ".mid")) {
                trackNames[i] = trackNames[i] + ".mid";
                ++midiCount;
            } else {
                trackNames[i] = trackNames[i] + ".unknown";
                ++unknownCount;
            }
        }

        if (midiCount == 1 && trackCount - unknownCount == 1) {
            singleTrack = true;
        }

    }

    public static void play(int sound) {
        try {
            // A -1 in trackOfSound means no music for this sound; an out-of-range sound throws and
            // the last catch ignores it.
            byte track = GameWorld.trackOfSound[sound];
            if (enabled && track != -1 && !failed) {
                if (muted) {
                    setVolume(0);
                }

                if (track >= midiCount) {
                    return;
                }

                // a playing track is only replaced by one of at least its priority
                if (player == null || player.getState() != Player.STARTED || currentTrack == -1 || GameWorld.trackPriority[currentTrack] <= GameWorld.trackPriority[track]) {
                    // Asking for the playing track again only restarts it; the old player is
                    // closed before a new one replaces it.
                    if (track != currentTrack || player == null) {
                        if (player != null) {
                            player.stop();
                            player.deallocate();
                            player.close();
                        }

                        InputStream is;
                        if (Resources.exists("s.pk2")) {
                            is = new ByteArrayInputStream(Resources.readBytes(trackNames[track]));
                        } else {
                            is = Object.class.getResourceAsStream("/" + trackNames[track]);
                        }

                        player = Manager.createPlayer(is, "audio/midi");
                        player.realize();
                        setVolume(GameWorld.musicVolume);
                        // A trackLoop of 0 loops forever; any other value plays once.
                        if (GameWorld.trackLoop[track] == 0) {
                            player.setLoopCount(-1);
                        } else {
                            player.setLoopCount(1);
                        }
                    }

                    player.start();
                    currentTrack = track;
                    return;
                }

            }
        } catch (MediaException e) {
            // After a MediaException every later play call returns without doing anything.
            failed = true;
        } catch (Exception e) {
        }
    }

    public static void stop(int track) {
        if (!singleTrack || track == 0) {
            try {
                if (player != null) {
                    player.stop();
                    player.deallocate();
                }

                // With currentTrack at -1, the next play rebuilds the player even for the same
                // track and skips the priority check.
                currentTrack = -1;
            } catch (Exception e) {
            }

        }
    }

    private static void setVolume(int level) {
        muted = level == 0;
        // Integer arithmetic leaves the level as given, e.g. 60 gives 6000 / 100 = 60.
        volume = 100 * level / 100;

        try {
            if (player != null) {
                VolumeControl control = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
                control.setLevel(volume);
            }
        } catch (Exception e) {
        }

    }
}
