package com.BriteTor.Ta;

import android.os.SystemClock;

import com.BriteTor.Ta.Crypto.SeedXHelperCSS;

import java.util.ArrayList;

/**
 * 
 * 참여 요청된 설문을 받았을 때 설문 구성 항목을 표시하기 위한 자료구조를 가집니다. 
 *
 */
public class TFXPollContent
{
	private static final String TAG		= "TFXPollContent";

	private boolean				enable_	= true;			/** 설문지가 현재 활성화되었는 지 여부 */
	private boolean				anonymous_ = false;		/** 설문 결과를 익명화할 지 여부 */
	private boolean				multipleAnswer_	= false;/** 설문을 다중 답변 가능으로 할 지 여부 */
	private String				title_;					/** 설문 제목 */
	private ArrayList<String>	items_;					/** 설문 항목들 */
	/**
	 * Set at construction and set again after a successful read.
	 */
	private long				loadTime_ = SystemClock.elapsedRealtime();	/** 설문 객체 로드된 시간 */

	public synchronized String					title()					{ return title_;			}
	public synchronized boolean					enable()				{ return enable_;			}
	public synchronized boolean					anonymous()				{ return anonymous_;		}
	public synchronized boolean					multipleAnswer()		{ return multipleAnswer_;	}
	/**
	 * Returns the internal list itself. It is null when the file held no items.
	 */
	public synchronized ArrayList<String>		items()					{ return items_;			}
	public synchronized long					loadTime()				{ return loadTime_;			}

	private TFXPollContent() {}

	/**
	 * 설문 파일을 읽어 객체를 만듭니다.
	 * @param fileName 설문 파일명
	 * @return 읽기에 실패하면 null
	 */
	public static TFXPollContent pollFromFile(String fileName) {
		TFXPollContent poll = new TFXPollContent();
		if (poll.readFromFile(fileName) == false)
			return null;
		return poll;
	}

	/**
	 * 설문 정보를 파일에서 읽습니다. 
	 * 
	 * @param fileName 설문 파일명
	 * @return 설문 정보를 읽었는 지 여부 
	 */
	private boolean readFromFile(String fileName)
	{
		try
		{
			// The whole file is read into memory before any parsing.
			byte[] data			= Functions.readFile(fileName);

			ByteBuffer b		= new ByteBuffer(data);
			String keyStr		= "TommsFactory Polling Data File Ver 1.7";
			// The first 76 bytes hold the header string. It must equal keyStr exactly, or the file
			// is rejected and false is returned.
			String fileStr		= b.readStringUseLength(76);

			if (keyStr.compareTo(fileStr) == 0)
			{
				// Three int flags; any nonzero value means true.
				enable_				= (b.GetInt() == 0 ? false : true);
				anonymous_			= (b.GetInt() == 0 ? false : true);
				multipleAnswer_		= (b.GetInt() == 0 ? false : true);
				title_				= SeedXHelperCSS.INSTANCE.getSeedXUtil().readNoSizeEncString(b, true);

				String temp = "";
				// Items continue to the end of the data. A null or an exception from the reader
				// ends the list, keeping the items read so far.
				while(true)
				{
					try
					{
						temp = SeedXHelperCSS.INSTANCE.getSeedXUtil().readNoSizeEncString(b, true);
						if(temp == null)
							 break;
					}
					catch(Exception e)
					{
						break;
					}

					if (items_ == null)
						items_ = new ArrayList<String>();
					items_.add(temp);
				}
				loadTime_ = SystemClock.elapsedRealtime();
				return true;
			}
		}
		catch(Exception e)
		{
		}

		if (items_ != null)
		{
			for(String temp : items_)
			{
			}
		}

		return false;
	}

}
