/*
 * Runs a dedicated thread that opens a video file with MediaExtractor, decodes its first video
 * track with MediaCodec into an OutputSurface texture, and reports each frame to native code.
 * openFile stores the file name, starts the thread and spins until the thread has tried to open
 * the file, set up the decoder and created its Looper handler. Commands then arrive through
 * sendMessage and run on that thread in VideoReaderHandler. Seeks and playback preparation go
 * through seekInternal, which moves the extractor and flushes or recreates the decoder.
 * decodeFrame then feeds samples until a frame at or near the target is rendered. exit quits the
 * Looper so run releases the codec, extractor and surface on the same thread.
 */
package com.yixia.videoeditor.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Each instance owns one extractor, one decoder and one output surface, used from its own thread
 * once run() starts; sourceID and pin are passed back unchanged in every native callback.
 */
public class AndroidMediaCodecVideoReader extends Thread
{
	private final static String TAG = "AndroidMediaCodecVideoReader";

	// video reader's messages
	private static final int VIDEO_SEEK_FRAME = 0;
	private static final int VIDEO_PREPARE_PLAYBACK = 1;
	private static final int VIDEO_GET_NEXT_FRAME = 2;
	private static final int VIDEO_SETUP_DECODER = 3; // to create decoder in the right thread
	private static final int VIDEO_LAST = 4;
	// reader status
	private static final int STATUS_SEEK_MODE	= 0;
	/**
	 * STATUS_PLAY_MODE is the cmd argument of notifyVideoFrame for playback frames; seek results
	 * are reported with VIDEO_SEEK_FRAME, whose value 0 equals STATUS_SEEK_MODE.
	 */
	private static final int STATUS_PLAY_MODE	= 1;	

	private static final boolean m_verbose = true;
	/**
	 * Result codes returned by the seek and decode methods and forwarded to native code as the
	 * error argument of notifyVideoFrame.
	 */
	private static final int ERROR_OK = 0;
	private static final int ERROR_EOF = 1;
	private static final int ERROR_FAIL = 2;

	private String m_fileName;
	
	// class members
	private MediaExtractor m_extractor = null;
	private MediaFormat m_format = null;
	private int m_videoTrackIndex = -1;
	private long m_fileDuration = 0;
	private boolean m_extractorInOriginalState = true;
	private OutputSurface m_outputSurface = null;
	private int m_imageWidth;
	private int m_imageHeight;
	private BufferInfo m_bufferInfo = null;
	private MediaCodec m_decoder = null;
	private boolean m_decoderStarted = false;
	private ByteBuffer[] m_decoderInputBuffers = null;
	private Object m_processFrameSyncObject = new Object();
	/**
	 * Volatile because pauseDecoing writes it from another thread while the handler's playback
	 * loop reads it between frames.
	 */
	volatile boolean m_continueDecoding = true;
	private VideoReaderHandler m_handler;
	private Looper m_looper;
	
	// constants
	private final static int TOLERANCE = 100000;
	
	// vars
	private long m_lastDecodeFrameTimestamp = Long.MIN_VALUE;
	/**
	 * Presentation time in microseconds of the frame now in the texture; Long.MIN_VALUE means
	 * none, which disables the seek tolerance shortcut.
	 */
	long m_curTextureFrameTimestamp = Long.MIN_VALUE;
	/**
	 * Set by preparePlayback so the next getNextFrame hands out the frame already rendered instead
	 * of decoding a new one.
	 */
	private boolean m_firstPlaybackTexFrameUnconsumed = false;
	/**
	 * True once a sample has been queued since the last flush; only then do seekInternal and
	 * cleanupDecoder flush the codec.
	 */
	private boolean m_inputBufferQueued = false;
	private boolean m_inputEOS = false;
	private boolean m_outputEOS = false;
	/**
	 * Samples queued minus output buffers received; decodeFrame compares it with a threshold to
	 * choose a blocking or a polling output dequeue.
	 */
	private int m_pendingInputFrameCount = 0;
	private String m_mime;
	int m_sourceID;
	int m_pin;
	private int m_frameCnt = 0;
	
	// native call back methods
	final native void notifyVideoFrame(int sourceID, int pin, long frame_time_us, int cmd_face, int error);
	private native void notifyVideoInfo(int sourceID, int pin, int mediaTextureID, int imageWidth, int imageHeight);

	private static native void prePareDecode();
	
	/**
	 * Only the extractor and BufferInfo are created here; the file is opened later on the reader
	 * thread.
	 */
	public AndroidMediaCodecVideoReader(int sourceID, int pin)
	{		
		m_sourceID = sourceID;
		m_pin = pin;
		m_bufferInfo = new BufferInfo();
		m_extractor = new MediaExtractor();
	}

	private boolean m_decodeState = true;
	private volatile boolean m_threadIsReady = false;
	/**
	 * The file, surface and decoder are opened first, so they are created on this thread, the one
	 * whose Looper handles the messages. m_threadIsReady is set only after m_handler exists, so
	 * openFile's caller never sends to a null handler.
	 */
	public void run()
	{		
		openFileInternal();
		
		Looper.prepare();		
		Log.e(TAG, "mcsrc decode thread id:" + String.valueOf(Thread.currentThread().getId()));
		m_looper = Looper.myLooper();
		m_handler  = new VideoReaderHandler(this, m_looper);
		m_threadIsReady = true;
		Looper.loop();
		// exit() stopped the Looper: the codec, extractor and surface are released on this thread
		cleanupDecoder();
		closeFile();
		if (m_outputSurface != null)
			m_outputSurface.release();
	}
		
	/**
	 * Reads m_fileName set by openFile, selects the first video track and caches its duration,
	 * size and mime before setting up the decoder. On any failure it releases the extractor and
	 * returns false, which run does not check; later calls then fail through IsValid.
	 */
	private boolean  openFileInternal()
	{
		Log.e(TAG, "mcsrc openFile thread id:" + String.valueOf(Thread.currentThread().getId()));
		
		try {
			m_extractor.setDataSource(m_fileName);
			m_extractorInOriginalState = true;			
			if(!selectVideoTrack())
			{
				Log.d(TAG, "mcsrc select video track failed");
				closeFile();
				return false;
			}
		} catch (IOException e_io) {
			e_io.printStackTrace();
			closeFile();
			return false;
		}
		m_format = m_extractor.getTrackFormat(m_videoTrackIndex);
		if (Build.VERSION.SDK_INT == 16)
		{
			// modify m_format for Android 4.1
			m_format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
		}
		// Duration in microseconds, used by seekFrame as the exclusive upper bound for seek
		// targets.
		m_fileDuration = m_format.getLong(MediaFormat.KEY_DURATION);
		m_imageWidth = m_format.getInteger(MediaFormat.KEY_WIDTH);
		m_imageHeight = m_format.getInteger(MediaFormat.KEY_HEIGHT);
		m_mime = m_format.getString(MediaFormat.KEY_MIME);
		if(m_verbose)Log.d(TAG, "mcsrc Selected video track " + m_videoTrackIndex + ", (" + m_mime +	"): " + m_format+ ", duration(us): " + m_fileDuration);
		setupDecoder();
		return true;
	}

	/**
	 * Starts the thread, so it can be called once per instance; Thread.start throws on a second
	 * call. It returns true whether or not the file opened; a failed open shows only as ERROR_FAIL
	 * or ERROR_EOF from later calls.
	 */
	public boolean openFile(String fileName)
	{
		m_fileName = fileName;	
		start();
		while(!m_threadIsReady){			
		}
		Log.e(TAG, "mcsrc thread start");
		return true;
	}

	
	/**
	 * The surface must exist before startDecoder, because the codec is configured to render into
	 * its Surface; the texture id goes to native code before any frame is decoded.
	 */
	final boolean setupDecoder()
	{
		if(m_verbose)Log.d(TAG, "mcsrc setup decoder thread id:" + String.valueOf(Thread.currentThread().getId()));
		// create output surface after the file has been opened.
		
		try {
			m_outputSurface = new OutputSurface(m_imageWidth, m_imageHeight);
		} catch (Exception ex) {
			Log.e(TAG, "mcsrc " + ex.getMessage());
			ex.printStackTrace();
			closeFile();
			return false;
		}
		
		// notify mediaTextureID and imageWidth and imageHeight
		notifyVideoInfo(m_sourceID, m_pin, m_outputSurface.GetTextureID(), m_imageWidth, m_imageHeight);
		
		if (!startDecoder(m_mime))
		{
			Log.d(TAG, "mcsrc decoder start failed!");
			closeFile();
			return false;
		}
		return true;
	}
	
	public void startPlayback()
	{	
		m_decodeState = true;
		// openFile has already started this reader's thread
		if (getState() == State.NEW)
			start();
	}
	
	/**
	 * Negative targets clamp to 0 and targets at or past the duration give ERROR_EOF. A target
	 * within TOLERANCE (100000 us) of the current texture frame succeeds without decoding, e.g.
	 * texture at 2,000,000 and target 2,080,000 differ by 80,000.
	 */
	public int seekFrame(long seek_to_us)
	{
		if (!IsValid())
		{
			return ERROR_FAIL;
		}
		seek_to_us = Math.max(seek_to_us, 0);	
		if (seek_to_us >=  m_fileDuration)
		{
			return ERROR_EOF;
		}
		if (m_curTextureFrameTimestamp != Long.MIN_VALUE)
		{
			long toleranceTime = Math.abs(seek_to_us - m_curTextureFrameTimestamp);
			if (toleranceTime <= TOLERANCE)
			{
				return ERROR_OK;
			}
		}
		return seekInternal(seek_to_us);
	}
		
	/**
	 * Reuses the frame already in the texture when it is exactly the requested time and the latest
	 * decoded frame; otherwise it seeks. Either way the next getNextFrame returns without
	 * decoding.
	 */
	public int preparePlayback(long time_us)
	{		
		Log.e(TAG,"mcsrc preparePlayback at:" + time_us);
		if (!IsValid())
		{
			return ERROR_FAIL;
		}
		time_us = Math.max(time_us, 0);
		// the current texture frame is already the last decoded frame at the requested time, so reuse it
		if(time_us == m_curTextureFrameTimestamp && m_curTextureFrameTimestamp == m_lastDecodeFrameTimestamp)
		{
			m_firstPlaybackTexFrameUnconsumed = true;
			return ERROR_OK;				
		}
		
		int error = seekInternal(time_us);
		if(error != ERROR_OK) return error;
		
		m_firstPlaybackTexFrameUnconsumed = true;
		return ERROR_OK;
	}
	
	/**
	 * When the target is just ahead of the last decoded frame, decoding simply continues. For
	 * example, last 1,000,000 and target 1,050,000 skip the extractor seek. Otherwise the
	 * extractor jumps to the previous sync sample. A decoder that has hit EOS is rebuilt; one
	 * holding queued input is flushed, which drops those samples and resets the pending count.
	 */
	private int seekInternal(long seek_to_us)
	{
		boolean canSkipSeek = false;

		// to speed up accurate seek:
		// if seek time is in range(m_lastDecodeFrameTimestamp, m_lastDecodeFrameTimestamp + TOLERANCE),
		// then we do not need to seek again
		if (m_lastDecodeFrameTimestamp != Long.MIN_VALUE
				&& seek_to_us > m_lastDecodeFrameTimestamp
				&& seek_to_us - m_lastDecodeFrameTimestamp < TOLERANCE)
		{
			canSkipSeek = true;
		}
		
		try
		{
			if(!canSkipSeek)
			{
				m_extractor.seekTo(seek_to_us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);				
				if (m_verbose)Log.d(TAG, "mcsrc Seek to :" + seek_to_us );
									
				if (m_inputEOS || m_outputEOS)
				{
					cleanupDecoder();
					if(!startDecoder(m_format.getString(MediaFormat.KEY_MIME)))
					{
						return ERROR_FAIL;
					}
					if (m_verbose)Log.d(TAG, "mcsrc Decoder has been recreated.");	
				}
				else if (m_inputBufferQueued)
				{
					m_decoder.flush(); 
					m_inputBufferQueued			= false;
					m_pendingInputFrameCount	= 0;
					if (m_verbose)Log.d(TAG, "mcsrc Video decoder has been flushed.");	
				}						
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "mcsrc " + ex.getMessage());
			ex.printStackTrace();
			return ERROR_FAIL;
		}
		
		// loop until a frame is decoded
		return decodeFrame(seek_to_us); 
	}
	
	
	/**
	 * Alternates between feeding one sample and polling one output buffer until a frame is
	 * rendered, output EOS is seen or polling gives up. A target of Long.MIN_VALUE renders the
	 * next decoded frame; any other target releases frames earlier than target minus TOLERANCE
	 * without rendering them.
	 */
	private int decodeFrame(long	seek_to_realTimeUs)
	{		
		try
		{
			// With 8 input buffers the threshold is max(2, 2) = 2; with 12 it is 4. More pending
			// samples than this switch the output dequeue to a 4 ms wait.
			int	pending_count_threshold = Math.max(m_decoderInputBuffers.length/3, 2);
			int 	count	= 0;
			
			while (!m_outputEOS)
			{
				if(!m_inputEOS)
				{
					// read the sample from the file
					int inputBufIndex = m_decoder.dequeueInputBuffer(4000);
							
					if (inputBufIndex >= 0)
					{
						ByteBuffer dstBuf = m_decoderInputBuffers[inputBufIndex];
						
						int sampleSize = m_extractor.readSampleData(dstBuf, 0); 
						// A negative size means the extractor has no more samples, so an empty
						// buffer flagged END_OF_STREAM is queued and no further input is read.
						if (sampleSize < 0)
						{					
							m_decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							m_inputEOS = true;
							if (m_verbose)Log.d(TAG, "mcsrc Send input EOS");
						}
						else
						{
							long sampleTime = m_extractor.getSampleTime();
							m_decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, sampleTime, 0 /*flags*/);											
							
							if (m_verbose)Log.d(TAG, "mcsrc Submitted frame to decoder input buffer " +  inputBufIndex + ", size=" + sampleSize);
							
							m_inputBufferQueued = true;
							m_pendingInputFrameCount++;
							m_extractor.advance();
							m_extractorInOriginalState = false;								
						}				
					}
					else
					{
						if (m_verbose)Log.d(TAG, "mcsrc Input buffer not available");
						// Goes on to poll the output; releasing it frees an input buffer.
					}
				}
	
				int outputBufIndex = -1;
				Log.d(TAG,"mcsrc pending frame count:"+ String.valueOf(m_pendingInputFrameCount));
				// Below the threshold the output is polled without waiting, so the loop keeps
				// filling input buffers.
				if (m_pendingInputFrameCount > pending_count_threshold || m_inputEOS)
				{
					// wait for output when too many input frames are pending or the input has reached EOS
					outputBufIndex = m_decoder.dequeueOutputBuffer(m_bufferInfo, 4000 /*timeoutInUs*/);					
				}
				else
				{
					outputBufIndex = m_decoder.dequeueOutputBuffer(m_bufferInfo,  0 /*timeoutInUs*/); 
				}

				// Counts output polls since the last real buffer; it resets on each buffer, and
				// more than 50 empty polls end the call with ERROR_EOF.
				++ count;
				if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
				{
					if (m_verbose)Log.d(TAG, "mcsrc No output from decoder available");
				}
				else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{				
					// Not important for Surface Output
					if (m_verbose)Log.d(TAG, "mcsrc Decoder output buffers changed");
				}
				else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{
					MediaFormat newFormat = m_decoder.getOutputFormat();
					if (m_verbose)Log.d(TAG, "mcsrc Decoder output format changed: " + newFormat);
				}
				else if (outputBufIndex < 0)
				{
					Log.e(TAG, "mcsrc Unexpected result from decoder.dequeueOutputBuffer: " + outputBufIndex);
					return ERROR_FAIL;
				}
				else
				{
					long outputTimestampUs = m_bufferInfo.presentationTimeUs;
					if(m_verbose)Log.d(TAG, "mcsrc Surface decoder given buffer " + outputBufIndex +
									" (size=" + m_bufferInfo.size + ")" + " (pts=" + outputTimestampUs + ") " );
						
					
					// A buffer flagged EOS ends the outer loop once it has been processed; when it
					// holds no data, nothing is rendered for it.
					if ((m_bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					{
						if (m_verbose)Log.d(TAG, "mcsrc Output EOS" );
						m_outputEOS = true;
					}
					
					count = 0;
					boolean needToRenderToTexture = m_bufferInfo.size != 0; //这个判断是否需要显示帧
					{
						// Updated even for frames that are not rendered, so seekInternal's skip
						// check uses the true decode position.
						m_lastDecodeFrameTimestamp = outputTimestampUs;
						m_pendingInputFrameCount--;
						if(m_verbose)Log.d(TAG, "mcsrc Pending input frame count decreased: " + m_pendingInputFrameCount);
						
						if (seek_to_realTimeUs != Long.MIN_VALUE)
						{
							// With a target of 5,000,000, a frame at 4,850,000 is below 4,900,000
							// and is dropped, while one at 4,920,000 is rendered.
							if (m_lastDecodeFrameTimestamp < seek_to_realTimeUs - TOLERANCE)
							{
								needToRenderToTexture = false;								
							}
						}
					}
					
					{
						// Render the decoded frame to surface texture.
						m_decoder.releaseOutputBuffer(outputBufIndex, needToRenderToTexture);
					}
					// A rendered buffer reaches the texture asynchronously; the timestamp is
					// updated only after awaitNewImage confirms the new image.
					if (needToRenderToTexture)
					{
						Log.d(TAG,"mcsrc Rendering decoded frame to surface texture.");
						
						// Wait for new image from SurfaceTexture
						if (m_outputSurface.awaitNewImage())
						{
							m_curTextureFrameTimestamp = m_bufferInfo.presentationTimeUs;
							if (m_verbose)Log.d(TAG, "mcsrc Surface texture updated, pts=" + m_curTextureFrameTimestamp);	
							return ERROR_OK;
						}
						else
						{	
							Log.e(TAG, "mcsrc Render decoded frame to surface texture failed!");						
							return ERROR_FAIL;
						}
					}
				}
				
				if (count > 50 )
				{						
					Log.e(TAG, "mcsrc We have tried two many times and can't decode a frame!");
					return ERROR_EOF;
				}
			}					
			// Output EOS was reached without rendering a frame.
			return ERROR_EOF;
		}
		catch (Exception ex)
		{
			Log.e(TAG, "mcsrc " + ex.getMessage());			
			ex.printStackTrace();
			// The decoder is released and its state reset, so IsValid is false for later calls.
			cleanupDecoder();
			return ERROR_FAIL;
		}
	}
		
	/**
	 * Validity only means a decoder exists; the extractor is not checked.
	 */
	private boolean IsValid()
	{
		if (null == m_decoder)
		{
			return false;
		}

		return true;
	}
	
	/**
	 * After preparePlayback the first call consumes the prepared frame; later calls decode the
	 * next frame in stream order.
	 */
	public int getNextFrame()
	{
		if (!IsValid())
		{
			return ERROR_EOF;
		}
		if (!m_firstPlaybackTexFrameUnconsumed)
		{
			int error = decodeFrame(Long.MIN_VALUE);
			if(error != ERROR_OK) return error;			
		}
		else
		{
			m_firstPlaybackTexFrameUnconsumed = false;
		}		
		return ERROR_OK;
	}
	/**
	 * Takes effect only after the handler's playback loop finishes its current frame and checks
	 * the flag.
	 */
	public void pauseDecoing() 
	{
		Log.e(TAG, "mcsrc pauseDecoing");
		synchronized (m_processFrameSyncObject) {
			m_continueDecoding = false;
			Log.d(TAG, "mcsrc pauseDecoing");
		}
	}

	public void continueDecoding() 
	{
		Log.e(TAG, "mcsrc ToDecode thread id:" + String.valueOf(Thread.currentThread().getId()));
		synchronized (m_processFrameSyncObject) {
			m_continueDecoding = true;
			m_processFrameSyncObject.notifyAll();			
		}		
	}
	
	/**
	 * Picks the first track whose mime starts with "video/" and selects only that track in the
	 * extractor.
	 */
	private boolean selectVideoTrack()
	{	
		int numTracks = m_extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = m_extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);		
			
			if (mime.startsWith("video/"))
			{
				m_videoTrackIndex = i;
				m_extractor.selectTrack(m_videoTrackIndex);
				return true;
			}
		}
		return false;
	}
	/**
	 * The null check makes repeated calls harmless; the duration becomes Long.MIN_VALUE once the
	 * file is closed.
	 */
	void closeFile()
	{
		if (null != m_extractor)
		{
			m_extractor.release();
			m_extractor = null;
			m_videoTrackIndex = -1;
			m_format = null;
			m_fileDuration = Long.MIN_VALUE;
			m_extractorInOriginalState =  true;
		}
	}
	/**
	 * Needs m_format and m_outputSurface to be set. The input buffer array is cached because
	 * decodeFrame indexes it with the indices returned by dequeueInputBuffer.
	 */
	private boolean  startDecoder(String mime)
	{
		try
		{
			m_decoder = MediaCodec.createDecoderByType(mime);							
			m_decoder.configure(m_format, m_outputSurface.getSurface(), null /*no crypto*/, 0 /*no flags*/);
			m_decoder.start();
			m_decoderStarted = true;
			m_decoderInputBuffers = m_decoder.getInputBuffers();
			Log.d(TAG,"mcsrc input buffer size:" + m_decoderInputBuffers.length);
		} 
		catch (Exception ex)
		{
			Log.e(TAG, "mcsrc " + ex.getMessage());			
			ex.printStackTrace();
			cleanupDecoder();										
			return false;
		}	
		
		return true;
	}	

	/**
	 * Besides releasing the codec, it resets the timestamps and EOS flags, so the tolerance
	 * shortcuts cannot match a frame from the released decoder.
	 */
	void cleanupDecoder()
	{	
		if (null != m_decoder)
		{
			if (m_decoderStarted)
			{	
				try
				{
					if (m_inputBufferQueued)
					{
						m_decoder.flush();
						m_inputBufferQueued = false;
					}
								
					m_decoder.stop();
				} catch (Exception ex)
				{
					Log.e(TAG, "mcsrc " + ex.getMessage());
					ex.printStackTrace();
				}			
				m_decoderStarted = false;
				m_decoderInputBuffers = null;
			}
			m_decoder.release();
			m_decoder = null;
		}	
		m_lastDecodeFrameTimestamp = Long.MIN_VALUE;
		m_curTextureFrameTimestamp = Long.MIN_VALUE;
		m_firstPlaybackTexFrameUnconsumed =  false;
		m_inputEOS = false;
		m_outputEOS  = false;
		m_pendingInputFrameCount  = 0;		
	}
	
	public void GetTransformMatrixOfSurfaceTexture(float[] mtx) 
	{
		if(m_outputSurface != null)
			m_outputSurface.GetTransformMatrixOfSurfaceTexture(mtx);
	}
	
	/**
	 * Valid only after openFile returns, since m_handler is created on the reader thread; for seek
	 * and prepare messages arg carries the time in microseconds as an int.
	 */
	public void sendMessage(int cmd, int arg)
	{			
		Log.d(TAG, "mcsrc sendMessage");
		Message message = new Message();
		message.what = cmd;
		message.arg1 = arg;
		m_handler.sendMessage(message);
	}
	
	/**
	 * Stops the Looper so that run() releases the codec, extractor and surface and returns.
	 */
	public void exit()
	{
		if (m_looper != null) {
			m_looper.quit();
			m_looper = null;
		}
	}

	/**
	 * Runs each command on the reader thread, one message at a time.
	 */
	static class VideoReaderHandler extends Handler {

		private static final String TAG = "VideoReaderHandler";
		final AndroidMediaCodecVideoReader reader;

		VideoReaderHandler(AndroidMediaCodecVideoReader reader,Looper looper) {
			super(looper);
			this.reader = reader;
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clears the playback flag, then reports the texture timestamp together with the seek
			// result.
			case VIDEO_SEEK_FRAME:
				Log.e(TAG, "mcsrc seek frame massage!");
				reader.m_continueDecoding = false;
				int errSeekFrame = reader.seekFrame(msg.arg1);
				reader.notifyVideoFrame(reader.m_sourceID, reader.m_pin, reader.m_curTextureFrameTimestamp, msg.what, errSeekFrame);
				break;
			case VIDEO_PREPARE_PLAYBACK:
				Log.e(TAG, "mcsrc prepare  massage!");					
				// Prepare sends no callback; on success it re-arms the flag for the next playback
				// loop.
				int err = reader.preparePlayback(msg.arg1);
				if (err == ERROR_OK) {
					reader.m_continueDecoding = true;
				}
				break;
			case VIDEO_GET_NEXT_FRAME:
				Log.e(TAG, "mcsrc get next frame massage!");
				reader.continueDecoding();
				// Decodes and reports frames in STATUS_PLAY_MODE until an error occurs or pauseDecoing,
				// called from another thread, clears m_continueDecoding. Other messages wait until
				// this loop ends.
				while (true) {
					err = reader.getNextFrame();
					reader.notifyVideoFrame(reader.m_sourceID, reader.m_pin, reader.m_curTextureFrameTimestamp, STATUS_PLAY_MODE, err);
					if (err != ERROR_OK) {
						break;
					}
					if (!reader.m_continueDecoding) {
						break;
					}
				}
				break;
			// Builds a second surface and decoder over the current fields; run has already called
			// setupDecoder once.
			case VIDEO_SETUP_DECODER:
				Log.e(TAG, "mcsrc setup decoder massage!");
				reader.setupDecoder();
				break;
			default:
				Log.e(TAG, "mcsrc invalid message!");
				break;
			}
		}
	}
}
