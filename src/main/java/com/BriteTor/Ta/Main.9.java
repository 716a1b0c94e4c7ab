package com.BriteTor.Ta;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import com.BriteTor.Ta.Crypto.RSACrypto;
import com.BriteTor.Ta.Crypto.SeedXHelperCSS;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MediaCodec.EncodingInfo;
import com.BriteTor.Ta.Network.NetworkGateway;
import com.BriteTor.Ta.Parser.JsonValueParser;
import com.BriteTor.Ta.Threading.WorkBehaviour;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.Hex;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.socket.TSocket;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

public class Main
{
	private final LauncherParameter launcherParam_ = new LauncherParameter();
	private final SessionInfo mSessionInfo = new SessionInfo();
	private TSocket[] socket_ = new TSocket[3];
	public void sendInitCSSSubClientInit()
	{
		Logout.d( "Main", "[Breakout] Main::sendInitCSSSubClientInit()" );
		// socket 1: init CSS
		if( socket_[ 1 ] == null )
			return;		
		TPacket sendPacket
			= getInstance().CreateNewPacket( (byte) 0xC8 ); 
		sendPacket.write( (byte) 4 );
		sendPacket.write( (int) mSessionInfo.CSSServerSocketKey );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.write( (byte) 1 );
		sendPacket.writeA( launcherParam_.userID() );
		// The optional block starts with a flag byte of 1. When myInfo is null or the code is zero
		// or negative, the packet simply ends after the user ID.
		if( mSessionInfo.myInfo != null && mSessionInfo.lastContentUserCode > 0 ) 
		{
			sendPacket.write( (byte) 1 );
			sendPacket.write( (int) mSessionInfo.lastContentUserCode );
			// The last content user code goes out once and is then cleared. A later init sends the
			// optional block only if a new code has been stored in the meantime.
			mSessionInfo.lastContentUserCode = 0;
		}
		// Each sender calls this after the last field and right before sending. A field written
		// after it would fall outside the recorded length.
		sendPacket.MakePacketLength();
		sendToInitCSS( sendPacket );
	}	
	private void sendInitCSSSubSessionKeyRequest()
	{
		Logout.i( "Main", "[Breakout] Main::sendInitCSSSubSessionKeyRequest()" );
		try
		{
			// If fetching the key throws, the exception is only printed and no request is sent.
			final byte[] keyBuff = RSACrypto.GetPublicKeyByteArray();	
			TPacket sendPacket 	= getInstance().CreateNewPacket( (byte) 0xC8 );
			sendPacket.write( (byte) 10 );
			sendPacket.write( (int) getSessionInfo().cssSessionCode );			
			// The key length is cast to short, so a key must be shorter than 32768 bytes.
			sendPacket.WriteWithLength( keyBuff, (short) keyBuff.length );
			sendPacket.MakePacketLength();
			sendToInitCSS( sendPacket );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}	
	public void sendInitCSSSubSessionCheck()
	{
		Logout.d( "Main", "[Breakout] Main::sendInitCSSSubSessionCheck()" );
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC8 );
		sendPacket.write( (byte) 8 );		
		// The session check is written before the password, and both are encrypted. The receiver
		// reads them in this order.
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringA( launcherParam_.sessionCheck(), sendPacket );
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringA( launcherParam_.sessionPassword(), sendPacket ); 
		sendPacket.MakePacketLength();
		sendToInitCSS( sendPacket );
	}	
	public void sendContentListSubListRequest()
	{
		Log.d( "Main", "Main::sendContentListSubListRequest()" );
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xCA );
		sendPacket.write( (byte) 1 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	public void sendContentListSubFileListRequest( long contentCode )
	{
		Log.d( "Main", "Main::sendContentListSubFileListRequest()" );
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xCA );
		sendPacket.write( (byte) 3 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.write( (int) contentCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	public void sendContentControlSubFileDownloadRequest( long contentCode, long fileCode, boolean isAnno, byte downloadType )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 9 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		// Codes are longs but go out as their low 32 bits, so 0x100000005L is sent as 5.
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.write( (byte) (isAnno ? 1
				: 0) );
		// downloadType goes through the int overload here, but through the byte overload in
		// sendContentControlSubFileUploadPrepare.
		sendPacket.write( (int) downloadType );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
		Logout.d( "Main", ">> SEND TCmdContentControlSubFileDownloadRequest [C : " +
				contentCode + " (" +
				Long.toHexString( contentCode ) + ") / F : " +
				Long.toHexString( fileCode ) +( isAnno ? " / Anno : YES]" : " / Anno : NO]" ));
	}	
	public void sendContentControlSubFileDownloadResult( long contentCode, long fileCode, long sessionCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 10 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.write( (int) sessionCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	public void sendContentControlSubFileDownloadAbort( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 11 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	public void sendContentListSubUpdate( long contentCode, byte contentType, byte subType, byte restrict, String contentName )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xCA );
		sendPacket.write( (byte) 6 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( contentType );
		sendPacket.write( subType );
		sendPacket.write( restrict );
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW( contentName, sendPacket );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	public void sendContentControlSubUploadPrepare( byte contentType, String contentName, long contentFileSize, boolean bSecretMode,
			boolean	bSharedFile, boolean bBGShared )
	{
		Log.d( "Main", "[화이트보드 공유 디버깅] Main::sendContentControlSubUploadPrepare() " + contentType + " contentName = " + contentName + " bn = " + getInstance().getLauncherParam().breakoutNumber() );
		TPacket sendPacket=getInstance().CreateNewPacket(  (byte) 0xC9 );
		sendPacket.write( (byte) 1 );
		// The literal 0 resolves to the int overload, while the neighbouring flags go through the
		// byte overload.
		sendPacket.write(0);
		sendPacket.write(contentType);
		sendPacket.write((int) contentFileSize);
		sendPacket.write( (byte) (bSecretMode    ? 1 : 0) );
		sendPacket.write( (byte) (bSharedFile    ? 1 : 0) );
		sendPacket.write( (byte) (bBGShared ? 1 : 0) );
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW( contentName, sendPacket );
		// The breakout number is appended only when breakouts are enabled, so the packet length
		// differs between the two modes. The main session always sends 0 here.
		if( BreakoutProtocol.isBreakoutEnable() )
		{
			// 브레이크아웃 번호. 메인세션에서는 0
			if( BreakoutProtocol.inMainSession() )
				sendPacket.write( (byte) 0 );
			else
				sendPacket.write( (byte) getInstance().getLauncherParam().breakoutNumber() );
		}		
		// The session is marked as having contents before the request is sent, whether or not the
		// upload later succeeds.
		getInstance().getSessionInfo().setContents( true );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	public void sendContentControlSubUploadAbort( long contentCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 2 );
		sendPacket.write( (int) contentCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	public void sendContentControlSubFileUploadPrepare( long contentCode, long fileCode, long fileSize,
			long zippedFileSize, byte downloadType, String fileName )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 5 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.write( (int) fileSize );
		sendPacket.write( (int) zippedFileSize );
		sendPacket.write( downloadType );
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW( fileName, sendPacket );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	public void sendContentControlSubFileUploadAbort( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 6 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	public void sendContentControlSubFileUploadComplete( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 7 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	public void sendBufferToCSS( TPacket sendPacket )
	{
		// Null packets and packets with nothing written are dropped silently.
		if( sendPacket != null && sendPacket.GetCurrentWriteIndex() != 0 )
			sendToCSS( sendPacket );
	}	
	public void sendContentControlSubUploadComplete( long contentCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 3 );
		sendPacket.write( (int) contentCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	public void sendContentControlSubBreakoutStatus( int status )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 18 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.write( status );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	public void sendMessageSubContentsDrawDataToCSS( long contentCode, long fileCode, TFDraw draw )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 6 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		if( draw != null )
		{
			ByteBuffer drawBuffer = draw.makeData();
			// The length field counts the draw bytes plus 6, so a 100-byte draw buffer is
			// announced as 106. The fixed int marker follows it, then the length-prefixed data.
			// The data length is cast to short, so a buffer must stay under 32768 bytes to keep
			// its prefix correct.
			sendPacket.write( drawBuffer.getCurrentWriteIndex() + 6 );
			sendPacket.write( 2018915359 );
			sendPacket.WriteWithLength( drawBuffer.GetData(), (short) drawBuffer.getCurrentWriteIndex() );
		}
		else
		{
			// A null draw writes only a zero length with no marker and no data. The receiver has
			// to accept this shorter layout as "no drawing".
			sendPacket.write( 0 );
		}
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	public void sendMessageSubContentsDrawDataToCSS( long contentCode, long fileCode, TPacket drawPacket )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 6 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		// This builds the same layout as the TFDraw overload, but from the unread part of
		// drawPacket. The bytes start at its current read position, so the caller must not have
		// read past the draw data.
		sendPacket.write( (int) (drawPacket.GetLeftReadableBufferLength() + 6L) );
		sendPacket.write( 2018915359 );
		sendPacket.WriteWithLength( drawPacket.GetData(), (short) drawPacket.GetCurrentReadPos(),
				(short) (int) drawPacket.GetLeftReadableBufferLength() );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	public void sendMessageSubContentsDrawClearToCSS( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 7 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	private void sendMessageSubContentsRotateAllRequest( long contentCode, byte rotate, long rotateCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 13 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( rotate );
		sendPacket.write( (int) rotateCode );
		sendPacket.write( (int) mSessionInfo.myCode() );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	private void sendMessageSubContentsDrawDataNotify( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 49 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	private void sendMessageSubContentsDrawClearNotify( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 50 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	private void sendMessageSubContentsRotateNotify( long contentCode, long fileCode, byte rotate, long rotateCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 48 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.write( rotate );
		sendPacket.write( (int) rotateCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	private void sendMessageSubContentsRotateAllNotifyRequest( long contentCode, byte rotate, long rotateCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 53 );
		// These two int zeros come before the rotate code. This variant goes to DTS, while the
		// other rotate messages go to CSS.
		sendPacket.write( 0 );
		sendPacket.write( 0 );
		sendPacket.write( (int) rotateCode );
		sendPacket.write( (int) contentCode );
		sendPacket.write( rotate );
		sendPacket.MakePacketLength();
		sendToDTS( sendPacket );
	}
	private void sendMessageSubContentsRotateAllNotify( long contentCode, byte rotate, long rotateCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 47 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( rotate );
		sendPacket.write( (int) rotateCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	private void procMediaControlSubVRLayoutPosition( TPacket recvPacket )
	{
		try
		{
			// The first 8 bytes are skipped unread. Only vrDocOverBackground is stored; the other
			// values are just logged. If the packet is short, the exception is logged and fields
			// read before it stay as they were.
			recvPacket.skipRead( 8 );
			int maxUserNum = recvPacket.GetWORD();
			int bgImageWidth = recvPacket.GetWORD();
			int bgImageHeight = recvPacket.GetWORD();
			byte immersiveType = recvPacket.GetBYTE();
			mSessionInfo.vrDocOverBackground = recvPacket.GetBYTE();
			Logout.d( "Main", "procMediaControlSubVRLayoutPosition -> maxUserNum : " + maxUserNum +
					" bgImageWidth : " + bgImageWidth + " bgImageHeight : " + bgImageHeight +
					" immersiveType : " + (int) immersiveType + " mSessionInfo.vrDocOverBackground : " +
					mSessionInfo.vrDocOverBackground );
		}
		catch( Exception e )
		{
			Logout.e( "Main", "exception in procMediaControlSubVRLayoutPosition()", e );
		}
	}
	public void sendMessageMediaControlSubVRDocImageOverBackground( long firstCode, long secondCode, long firstValue,
			long secondValue, long thirdValue, byte[] imageData )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x07 );
		sendPacket.write( (byte) 0xAF );
		sendPacket.write( (int) firstCode );
		sendPacket.write( (int) secondCode );
		// Each value is cut to 16 bits, so 70000 is sent as 4464.
		sendPacket.write( (short) (int) firstValue );
		sendPacket.write( (short) (int) secondValue );
		sendPacket.write( (short) (int) thirdValue );
		sendPacket.write( imageData );
		sendPacket.MakePacketLength();
		sendToDTS( sendPacket );
	}
	/**
	 * Holds Main weakly so a queued reconnect does not keep it reachable.
	 */
	private static final class TryReconnectRunnable implements Runnable
	{
		private final WeakReference< Main > mMainWeakReference;
		private final int mSocketID;

		public TryReconnectRunnable( Main main, int socketID )
		{
			mMainWeakReference = new WeakReference<>( main );
			mSocketID = socketID;
		}

		@Override
		public void run()
		{
			Main main = mMainWeakReference.get();
			SessionInfo sessionInfo = main.getSessionInfo();
			LauncherParameter launcherParam = main.getLauncherParam();
			// socket 0: DTS, otherwise CSS
			String[] paramList = new String[] {
				String.valueOf( sessionInfo.sessionCode ),
				(mSocketID == 0 ? "D" // DTS
										 : "C"), // CSS
				(mSocketID == 0 ? launcherParam.dtsIP() : launcherParam
						.cssIP()),
				String.valueOf( mSocketID == 0 ? launcherParam
						.dtsPort() : launcherParam.cssPort() ),
				null
			};

			new TryReconnectAsyncTask( main ).execute( paramList );

		}

		private static final class TryReconnectAsyncTask
				extends AsyncTask< String, Void, Long >
		{

			private final WeakReference< Main > mMainWeakReference;
			public TryReconnectAsyncTask( Main main )
			{
				mMainWeakReference = new WeakReference<>( main );
			}

			@Override
			protected Long doInBackground( String... pstr_info )
			{
				Main main = mMainWeakReference.get();
				LauncherParameter launcherParam = main.getLauncherParam();

				String sessionCode = pstr_info[ 0 ];
				String serverTypeSend = pstr_info[ 1 ];
				String serverIP = pstr_info[ 2 ];
				String serverPort = pstr_info[ 3 ];
				// The type defaults to the one requested. It changes only when the server answers
				// with a usable result.
				int recvType = (serverTypeSend.compareToIgnoreCase( "D" ) == 0 ? 0
																			   : 1);

				try
				{
					JSONObject obj = NetworkGateway.queryTo( "rest/mobile/getServerInfo" )
							.putParam( "sessionID", Constants
									.getBytes( sessionCode ) )
							.putParam( "serverIP", Constants
									.getBytes( serverIP ) )
							.putParam( "serverPort", Constants
									.getBytes( serverPort ) )
							.putParam( "serverType", Constants
									.getBytes( serverTypeSend ) ).post()
							.asJSONObject();
					if( obj != null )
					{
						// A missing status reads as "500". A count of 1 alone still accepts the
						// reply.
						String restStatusCode = JsonValueParser.getString( obj,
								"status", "500" );

						int count = JsonValueParser.getInteger( obj, "count" );
						if( count == 1 || restStatusCode.contentEquals( "200" ) )
						{
							String serverType = JsonValueParser.getString( obj,
									"serverType" );
							serverIP = JsonValueParser.getString( obj, "serverIP" );
							serverPort = String
									.valueOf( JsonValueParser.getInteger( obj,
											"serverPort" ) );

							recvType = (serverType.compareToIgnoreCase( "D" ) == 0
									? 0
									: 1);
							// Only the address of the returned server type is updated, which may
							// differ from the type that was asked for.
							if( recvType == 0 )
							{
								launcherParam.setDtsIP( serverIP );
								launcherParam.setDtsPort( Integer
										.parseInt( serverPort ) );
							}
							else
							{
								launcherParam.setCssIP( serverIP );
								launcherParam.setCssPort( Integer
										.parseInt( serverPort ) );
							}
						}
					}
				}
				catch( Exception e )
				{
					Logout.e( "Main", "exception in getServerInfo()", e );
				}

				// The reconnect is attempted even when the query failed or was rejected. In that
				// case the previously stored address is used.
				main.tryReconnect( recvType );

				return 0L;
			}

			@Override
			protected void onPostExecute( Long result )
			{
			}
		}
	};	
	private enum AudioSocketType{none, tcp, udp };	

	public interface TFXSessionCtrlDelegate
	{

		void shouldReceiveCAMStartRequestBusy( long userCode );

		void onChangeAuthority( long userCode, long newAuthority,
				long contentCode );

		void onChangeFreeAuthority( boolean authority );

		void onNeedUpdateViewLayout();

		void onChangeAudioOnlyMode( boolean audioOnly );
	}

	public interface TFXSessionCtrlMediaProcDelegate
	{
		void procMediaVideoFromMPS( TPacket recvPacket ) throws Exception;

		void procMediaAudioFromMPS( TPacket recvPacket ) throws Exception;

		void procStreamAudio( TPacket recvPacket ) throws Exception;

		void setEncodingInfo( EncodingInfo info );

		void setMACAudioVolume( float volume );

		void startMACAudioStream( byte codecType, int frequence, byte channel,
				byte deviceType );

		void stopMACAudioStream();

		void shouldReceiveNoUserVoicePlayback( boolean preserve );

		float getVrxJitter();

		void enableStream( boolean videoStreamStart,
				boolean audioStreamStart );

		void setOriginalVideoSize( int originalVideoWidth,
				int originalVideoHeight );

		int readFrameCountAndReset();

		void setAudioOnly( boolean audioOnly );

		void changeAudioTransferNetwork( boolean useUDP );
	}

	private static class ImageDownloader
	{
		public static final boolean Done = true;
		private final byte[] chunkMarks;
		private final RandomAccessFile temporaryFileOperator;
		private final File temporaryFile;

		/**
		 * Reserves one mark per chunk and sizes the file up front, so chunks can arrive in any
		 * order and be written at their offsets.
		 */
		ImageDownloader( int numberOfChucks, int fileSize ) throws IOException
		{
			chunkMarks = new byte[numberOfChucks];
			Arrays.fill( chunkMarks, (byte) 0 );
			// The path is fixed, so every downloader shares one file. Opening it with "rw" and
			// setLength reuses whatever is there, trimmed or extended to fileSize.
			String temporaryFilePathway = getInstance().getAppContext()
					.getFilesDir() + "/temp/vr.bg.image.jpg";
			temporaryFile = new File( temporaryFilePathway );
			File parentFolder = temporaryFile.getParentFile();
			if( !parentFolder.exists() && !parentFolder.mkdirs() )
			{
				throw new IOException(
						"Couldn't create dir: " + parentFolder );
			}
			temporaryFileOperator = new RandomAccessFile( temporaryFile, "rw" );
			temporaryFileOperator.setLength( fileSize );
			Logout.e( "Main", "ImageDownloader() created. uri=" +
					temporaryFile.toURI() );
		}

		/**
		 * Returns Done only after every chunk index has been marked at least once. A repeated
		 * chunk rewrites its bytes and leaves the result unchanged. An index outside the chunk
		 * count throws before anything is written. With zero chunks, every call throws.
		 */
		boolean putData( byte[] dataSource, int offset, int byteCount,
				int chunkIndex, int writeOffset )
				throws IndexOutOfBoundsException, IOException
		{
			Logout.e( "Main",
					"procMediaControlSubVRBackgroundImage() : ImageDownloader.putData(byte[] bytes, bytesOffset:" +
							offset + ", bytesLength:" + byteCount +
							", chunkIndex:" + chunkIndex + ", fileOffset:" +
							writeOffset + ")" );
			if( chunkIndex == 0 )
			{
				Logout.e( "Main",
						"procMediaControlSubVRBackgroundImage() : bytes:" +
								Hex.toHex( dataSource, offset, 64, "," ) );
			}
			// The chunk is marked before the write, so it counts as received even if the seek or
			// write then throws.
			chunkMarks[chunkIndex] = 0x1;
			temporaryFileOperator.seek( writeOffset );
			temporaryFileOperator.write( dataSource, offset, byteCount );

			for( byte chunkMark : chunkMarks )
			{
				if( chunkMark == 0x0 )
				{
					return !Done;
				}
			}

			// all chunks received
			return Done;
		}

		interface OnResourceReadyListener
		{
			void onResourceReady( Bitmap decodedImage );
		}

		/**
		 * The file handle is closed first so the written bytes are on disk before the URI is
		 * posted.
		 */
		void loadBitmap()
		{
			try
			{
				temporaryFileOperator.close();
			}
			catch( IOException ioException )
			{
				Logout.e( "Main", "exception in VRBGImageLoader.loadBitmap()",
						ioException );
			}

			getInstance().postMessage( 99,
					this.temporaryFile.toURI() );
		}

		void loadBitmapAsync(
				RequestManager requestManager,
				OnResourceReadyListener onResourceReadyListener )
		{
			// The load runs off the calling thread. The listener is invoked through Glide's target
			// callback, not on the worker.
			WorkBehaviour.instanceOf( () -> {
				try
				{
					requestManager.asBitmap().load( temporaryFile )
							.into( new CustomTarget< Bitmap >()
							{
								@Override
								public void onResourceReady(
										Bitmap resource,
										Transition<? super Bitmap> transition )
								{
									onResourceReadyListener
											.onResourceReady( resource );
								}

								@Override
								public void onLoadCleared(
										Drawable drawable )
								{
								}
							} );

					temporaryFileOperator.close();
				}
				catch( IOException ioException )
				{
					Logout.e( "Main",
							"exception in VRBGImageLoader.loadBitmapAsync()",
							ioException );
				}
			} ).execute();
		}
	}

	/**
	 * The holder class is initialised on first access, which the JVM guarantees happens once even
	 * across threads.
	 */
	private static class MainHolder
	{
		public static final Main instance = new Main();
	}
}
