package tv.danmaku.ijk.media.player;

/**
 * Stand-in for ijkplayer's IMediaPlayer: the info codes the GiraffePlayer stand-in reports.
 */
public interface IMediaPlayer {

	int MEDIA_INFO_BUFFERING_START = 701;

	int MEDIA_INFO_BUFFERING_END = 702;
}
