package com.yixia.videoeditor.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Uses the Android MediaCodec APIs to decode the audio track of a media file.
 **/
public class AndroidMediaCodecAudioReader {
	// /////////////////////////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////////////////////////

	// General reader constants
	private static final String TAG              = "AndroidMediaCodecAudioReader";
	private static final boolean m_verbose       = false;

	/**
	 * Result codes returned by preparePlayback and decodeFrame.
	 */
	private static final int ERROR_OK            = 0;
	private static final int ERROR_EOF           = 1;
	private static final int ERROR_FAIL          = 2;

	private static final int AUDIO_SEEK_FRAME      = 0;
	private static final int AUDIO_PREPARE_PLAYBACK = 1;
	private static final int AUDIO_GET_NEXT_FRAME  = 2;
	private static final int AUDIO_NONE            = 3;

	// Seek-related constants
	private static final int TOLERANCE = 1000000 / 10; // Tolerance used for
														// comparing frame times

	// /////////////////////////////////////////////////////////////////////////
	// Member variables
	// /////////////////////////////////////////////////////////////////////////

	// General variables

	// identifies this reader instance to the native code
	private int m_sourceID;
	private int m_pin;
	private String m_fileName;

	// Extractor-related variables
	private MediaExtractor m_extractor        = null;
	private MediaFormat m_format              = null;
	private int m_audioTrackIndex             = -1;
	private boolean m_extractorInOriginalState = true;

	// Decoder-related variables
	private BufferInfo m_bufferInfo           = null;
	private MediaCodec m_decoder              = null;
	private boolean m_decoderStarted          = false;
	private ByteBuffer[] m_decoderInputBuffers  = null;
    private ByteBuffer[] m_decoderOutputBuffers = null;
	// Playback-related variables
	private Object m_processFrameSyncObject        = new Object();
	private boolean m_continueDecoding            = true;
	private boolean m_firstPlaybackAudioFrameUnconsumed = false;
	private long m_lastDecodeFrameTimestamp       = Long.MIN_VALUE;
	private long m_curAudioFrameTimestamp           = Long.MIN_VALUE;
	private boolean m_inputBufferQueued           = false;
	private boolean m_inputEOS                    = false;
	private boolean m_outputEOS                   = false;
	private int m_pendingInputFrameCount          = 0;

	// /////////////////////////////////////////////////////////////////////////
	// Constructor
	// /////////////////////////////////////////////////////////////////////////
	public AndroidMediaCodecAudioReader(int sourceID ,int pin,String fileName) {
		// save the sourceID
		m_sourceID = sourceID;
		m_pin      = pin;
		m_fileName = fileName;
		// create bufferInfo
		m_bufferInfo = new BufferInfo();

		// setup the extractor
		m_extractor = new MediaExtractor();
		// open the file and start its decoder; on failure m_decoder stays null and every call fails
		openFile(m_fileName);
	}

	// /////////////////////////////////////////////////////////////////////////
	// File handling functions
	// /////////////////////////////////////////////////////////////////////////
	private boolean openFile(String filePath) {
		try {
			m_extractor.setDataSource(filePath);
		    m_extractorInOriginalState = true;
		    	// get the track we want to work with
			if (!selectAudioTrack()) {
				Log.d(TAG, "mcsrc select video track failed");
				closeFile();
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			closeFile();
			return false;
		}

		// get the format
		m_format = m_extractor.getTrackFormat(m_audioTrackIndex);

		// on API level 16 reset the maximum input size
		if (Build.VERSION.SDK_INT == 16) {
			m_format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
		}

		// setup the decoder
		if (!startDecoder(m_format.getString(MediaFormat.KEY_MIME))) {
			Log.d(TAG, "mcsrc decoder start failed!");
			closeFile();
			return false;
		}
		return true;
	}

	private boolean selectAudioTrack() {
		int numTracks = m_extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = m_extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			// The first track whose MIME starts with "audio/" is selected, and later audio tracks
			// are ignored. Returns false when there is none.
			if (mime.startsWith("audio/")) {
				m_audioTrackIndex = i;
				m_extractor.selectTrack(i);
				return true;
			}
		}
		return false;
	}

	void closeFile() {
		// Further calls do nothing once the extractor is null.
		if (null != m_extractor) {

			m_extractor.release();
			m_extractor = null;
			m_audioTrackIndex = -1;
			m_format = null;
			m_extractorInOriginalState = true;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Decoder related functions //
	// ///////////////////////////////////////////////////////////////////////////

	private boolean startDecoder(String mime) {
		// If any step fails, the partly built decoder is released and the playback state is reset.
		try {
			m_decoder = MediaCodec.createDecoderByType(mime);
			m_decoder.configure(m_format, null, null, 0);
			m_decoder.start();
			m_decoderStarted     = true;
			m_decoderInputBuffers  = m_decoder.getInputBuffers();
            m_decoderOutputBuffers = m_decoder.getOutputBuffers();
		} catch (Exception e) {
			Log.e(TAG, "mcsrc " + e.getMessage());
			e.printStackTrace();
			cleanupDecoder();
			return false;
		}

		return true;
	}

	/**
	 * Queued input is flushed before stop. The timestamps, EOS flags and pending count are reset
	 * even when no decoder exists.
	 */
	void cleanupDecoder() {
		if (m_decoder != null) {
			if (m_decoderStarted) {
				try {
					// empty input buffers before stopping if any are queued
					if (m_inputBufferQueued) {
						m_decoder.flush();
						m_inputBufferQueued = false;
					}
					m_decoder.stop();
				} catch (Exception e) {
					Log.e(TAG, "mcsrc " + e.getMessage());
					e.printStackTrace();
				}
				m_decoderStarted     = false;
				m_decoderInputBuffers  = null;
			}
			m_decoder.release();
			m_decoder = null;
		}
		m_lastDecodeFrameTimestamp = Long.MIN_VALUE;
		m_curAudioFrameTimestamp     = Long.MIN_VALUE;
		m_inputEOS                 = false;
		m_outputEOS                = false;
		m_pendingInputFrameCount   = 0;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Helper functions //
	// //////////////////////////////////////////////////////////////////////////

	private boolean IsValid() {
		if (m_decoder != null) {
			return true;
		}
		return false;
	}

	// //////////////////////////////////////////////////////////////////////////
	// / Seek and frame-handling functions for audio decoding //
	// //////////////////////////////////////////////////////////////////////////

	public int preparePlayback(long frameTime) {
		if (!IsValid())
			return ERROR_FAIL;

		// Negative targets are treated as 0.
		frameTime = Math.max(frameTime, 0);

		// make sure we're not already there
		if (frameTime == m_curAudioFrameTimestamp && m_curAudioFrameTimestamp == m_lastDecodeFrameTimestamp) {
			m_firstPlaybackAudioFrameUnconsumed = true;
			return ERROR_OK;
		}

		int errorCode = seekInternal(frameTime);
		if (errorCode != ERROR_OK)
			return errorCode;

		// start decoding
		m_firstPlaybackAudioFrameUnconsumed = true;
		return ERROR_OK;
	}

	private int seekInternal(long frameTime) {
		boolean fastSeek = false;

		// A fast seek needs a target strictly after the last decoded frame and less than 1,000,000
		// us ahead. With the last frame at 2,000,000, a target of 2,500,000 keeps decoding
		// forward, but 3,000,000 does a real seek.
		if (m_lastDecodeFrameTimestamp != Long.MIN_VALUE
				&&frameTime > m_lastDecodeFrameTimestamp
				&& (frameTime - m_lastDecodeFrameTimestamp <  1000000)){
			// the target lies shortly after the last decoded frame,
			// so just continue decoding as normal
			fastSeek = true;
		}

		try {

			// Do a real seek
			if (!fastSeek) {
				m_extractor.seekTo(frameTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
				
				// Once end of stream has been queued or reached, the decoder is rebuilt instead of
				// flushed. cleanupDecoder also clears both EOS flags, the timestamps and the
				// pending count.
				if(m_inputEOS || m_outputEOS){
					cleanupDecoder();
					// setup the decoder
					if (!startDecoder(m_format.getString(MediaFormat.KEY_MIME))) {
						return ERROR_FAIL;
					}
				}else{
					
					// Flushing drops every queued input, so the pending count starts again from
					// zero.
					if (m_inputBufferQueued) {
						m_decoder.flush();
						m_inputBufferQueued = false;
						m_pendingInputFrameCount = 0;
					}
				}
				
			}
		} catch (Exception e) {
			Log.e(TAG, "mcsrc " + e.getMessage());
			e.printStackTrace();
			return ERROR_FAIL;
		}

		return decodeFrame(frameTime);

	}

	/**
	 * decodes up to the next audio frame that lies no more than TOLERANCE before seekTime, and
	 * returns ERROR_OK, ERROR_EOF or ERROR_FAIL
	 */
	private int decodeFrame(long seekTime) {
		int tryCount = 0;
		try {
			// get output len
			int maxInputFrames = Math.max(m_decoderInputBuffers.length / 3, 2);
			while (!m_outputEOS) {

				// queue more input if we can and need to; when no input buffer is free within 4 ms,
				// the output is polled below, and releasing it frees one
				int inputBufIndex = m_inputEOS ? -1 : m_decoder.dequeueInputBuffer(4000);
				if (inputBufIndex >= 0) {
					ByteBuffer buffer = m_decoderInputBuffers[inputBufIndex];

					int sampleSize = m_extractor.readSampleData(buffer, 0);

					// A negative size means the extractor has no more samples. An empty buffer
					// flagged end of stream is queued once, and no further input follows.
					if (sampleSize < 0) {
						m_decoder.queueInputBuffer(inputBufIndex, 0, 0, 0,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						m_inputEOS = true;
					} else {
						long presentationTimeUs = m_extractor.getSampleTime();
						
						m_decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
						m_inputBufferQueued = true;
						m_pendingInputFrameCount++;
						m_extractor.advance();
						m_extractorInOriginalState = false;
					}
				}
                // always grab the next output frame
                // If we've previously queued an input frame we wait for that input
                // frame to be processed (but within an adaptive timeout)
                // otherwise we keep the timeout at zero to free up resources
                // we'll poll the output a second time a little later after we've
                // had time to pull a frame of the decoder
                
				int timeoutUS = 0;
				// Output is only waited on (4 ms) once more than maxInputFrames inputs are pending
				// or input has ended. Otherwise the poll returns at once, so the loop goes back to
				// feeding input.
				if (m_pendingInputFrameCount > maxInputFrames || m_inputEOS) {
					timeoutUS = 4000;
				}
				tryCount += 1;
				int outputBufIndex = m_decoder.dequeueOutputBuffer(m_bufferInfo, timeoutUS);

				if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER || outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// either no output is available yet or the codec outputs
					// are changing
					if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
						m_decoderOutputBuffers = m_decoder.getOutputBuffers();

				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// the output format changed; nothing needs to be reconfigured
					m_decoder.getOutputFormat();

				} else if (outputBufIndex < 0) {
					// should never get here
					Log.e(TAG, "mcsrc Unexpected result from decoder.dequeueOutputBuffer: " + outputBufIndex);
					return ERROR_FAIL;
				} else {
					// we got a new output buffer...
					if ((m_bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						m_outputEOS = true;
					}
		
					// block thread awaiting release from renderer so we don't
					// decode too many frames ahead
					if (!m_continueDecoding) {
						
						synchronized (m_processFrameSyncObject) {
							while (!m_continueDecoding) {
								try {
									Log.d(TAG, "mcsrc decode thread wait");
									m_processFrameSyncObject.wait(30000);
									if (!m_continueDecoding) {
										Log.e(TAG, "mcsrc Frame wait timed out!");
									}
								} catch (InterruptedException e) {
									Log.e(TAG, "mcsrc " + e.getMessage());
									e.printStackTrace();
									return ERROR_FAIL;
								}
							}
						}
					}

					m_lastDecodeFrameTimestamp = m_bufferInfo.presentationTimeUs;
					// Each output buffer is counted against one queued input.
					m_pendingInputFrameCount--;
					// A frame more than TOLERANCE before the target is released unheard, and decoding
					// goes on towards the target.
					if (m_lastDecodeFrameTimestamp < seekTime - TOLERANCE) {
						m_decoder.releaseOutputBuffer(outputBufIndex, false);
						tryCount = 0;
						continue;
					}
					m_curAudioFrameTimestamp = m_lastDecodeFrameTimestamp;

					ByteBuffer buffer = m_decoderOutputBuffers[outputBufIndex];
					
					Log.d(TAG,"mcsrc audio buffer capacity: " + buffer.capacity() + "\naudio buffer size:" + m_bufferInfo.size);
					notifyAudioSamples(m_sourceID, m_pin, m_bufferInfo.size, m_format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
					// Released without rendering, once the engine has heard of the frame.
					m_decoder.releaseOutputBuffer(outputBufIndex, false);
					return ERROR_OK;
				}
				// After more than 50 output polls with no frame, ERROR_EOF is returned rather than
				// ERROR_FAIL.
				if (tryCount > 50) {
					Log.e(TAG, "mcsrc We have tried two many times and can't decode a frame!");
					return ERROR_EOF;
				}
			} // while decoding
		} catch (Exception e) {
			Log.e(TAG, "mcsrc " + e.getMessage());
			e.printStackTrace();
			cleanupDecoder();
			return ERROR_FAIL;
		}
		return ERROR_EOF;
	}

	private native void notifyAudioSamples(int sourceID, int pin, int size,int channals);


}
