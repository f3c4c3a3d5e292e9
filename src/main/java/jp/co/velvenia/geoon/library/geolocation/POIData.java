/*
 * Parcelable record of one fence trigger, holding identifier, name, center, radius and a list of
 * string-map events, carried in an Intent under EXTRA_NAME. writeToParcel and the Parcel
 * constructor must keep the same order: two strings, three doubles, the event count, then for each
 * map its size followed by key and value pairs.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GEO_FENCEトリガー
 * NOTIFICATIONする際に送られるデータ
 *
 */
public class POIData implements Parcelable
{
	/**
		POIに入る・出る時に、これをフックしてPOI明細を取得する
	 */
	public final static String ACTION_NAME = "jp.co.velvenia.porrima.POIData";
	
	public final static String EXTRA_NAME = "jp.co.velvenia.porrima.lib.POIData";
	public String identifier;
	public String name;
	public double latitude;
	public double longitude;
	public double radius;
	/**
	 * A null list is written as count 0, so after unparceling it becomes an empty list, never
	 * null.
	 */
	public List<Map<String, String>> events;

	public static final Parcelable.Creator<POIData> CREATOR = new Parcelable.Creator<POIData>()
	{
		@Override
        public POIData createFromParcel(Parcel in)
		{
			return new POIData(in);
		}
	
		@Override
        public POIData[] newArray(int size)
		{
			return new POIData[size];
        }
	};
	
	private POIData(Parcel in)
	{
		this.identifier = in.readString();
		this.name = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.radius = in.readDouble();
		this.events = new ArrayList<Map<String, String>>();

		int events_count = in.readInt();
		for (int i = 0; i < events_count; i++)
		{
			int properties_count = in.readInt();
			// Entries are read back into a HashMap, so the order of keys within an event is not
			// kept.
			Map<String, String> properties = new HashMap<String, String>();
			for (int n = 0; n < properties_count; n++)
				properties.put(in.readString(), in.readString());
			this.events.add(properties);
		}
	}
	
	public POIData()
	{
		
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.identifier);
		dest.writeString(this.name);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeDouble(this.radius);
		
		// イベントのリスト List<Map<String, String>>
		if (this.events != null)
		{
			dest.writeInt(this.events.size());
			
			for (Map<String, String> event : this.events)
			{
				dest.writeInt(event.size());
				for (Map.Entry<String, String> pair : event.entrySet())
				{
					dest.writeString(pair.getKey());
					dest.writeString(pair.getValue());
				}
			}
			
		} else {
			dest.writeInt(0);
		}
	}
	
	public void setForIntent(Intent intent)
	{
		intent.putExtra(EXTRA_NAME, this);
	}
	
	public static POIData getFromIntent(Intent intent)
	{
		// Returns null when the intent has no extra under EXTRA_NAME.
		return intent.getParcelableExtra(EXTRA_NAME);
	}

}
