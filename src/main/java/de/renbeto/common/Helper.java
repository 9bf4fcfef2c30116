package de.renbeto.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.objects.JobTicket;
import de.renbeto.objects.TimeRecording;
import de.renbeto.objects.Wagerate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;

import org.xmlpull.v1.XmlSerializer;

public class Helper {
    /*
     * Converts a given bitmap to a string
     */
	public static String BitMapToString(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		String temp = Base64.encodeToString(baos.toByteArray(),
				Base64.DEFAULT);
		return temp;
	}

	/*
	 * Writes a given string file to the external storage
	 */
	public static void UpdateData(String fileName, String jsonStr,
			Context context) throws IOException {
		String file_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/moser_zeiterfassung";
		File dir = new File(file_path);
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(dir, fileName + ".txt");
		FileOutputStream fOut = new FileOutputStream(file);
		try {
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(jsonStr);
			myOutWriter.close();
		} finally {
			fOut.close();
		}
	}

	/*
	 * Reads a string file from the external storage
	 */
	public static String ReadData(String fileName, Context context)
			throws IOException {
		String file_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/moser_zeiterfassung";
		File dir = new File(file_path);
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(dir, fileName + ".txt");
		FileInputStream fIn = new FileInputStream(file);

		BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
		String aDataRow = "";
		String aBuffer = "";
		while ((aDataRow = myReader.readLine()) != null) {
			aBuffer += aDataRow;
		}
		myReader.close();
		return aBuffer;
	}

	/*
	 * Gets the saved option days from the settings
	 */
	public static ArrayList<Integer> GetSharedDays(Context context) {
		ArrayList<Integer> daysList = new ArrayList<Integer>();

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		if (!settings.getString("days", "").equals("")) {
			String days = settings.getString("days", "");
			String[] daysArr = days.split(",");
			for (int i = 0; i < daysArr.length; i++) {
				daysList.add(Integer.valueOf(daysArr[i]));
			}
		} else {
			daysList = new ArrayList<Integer>();
		}
		editor.commit();
		return daysList;
	}

	/*
	 * Generates a unique ID
	 */
	public static Integer GetNewID(Context context) {
		// Read the timerecording data
		String timeRecordJsonStr = null;
		try {
			timeRecordJsonStr = ReadData("moser_zeiterfassung_timerecords",
					context);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Type type = new TypeToken<ArrayList<TimeRecording>>() {
		}.getType();
		ArrayList<TimeRecording> timeRecords = new Gson().fromJson(
				timeRecordJsonStr, type);

		// Create a new ID with a minimum of 2 and a maximum of 99999
		int newID = new Random().nextInt(99998) + 2;

		// Check if the ID allready exists
		boolean doublette = false;
		if (timeRecords != null && timeRecords.size() > 0) {
			for (int i = 0; i < timeRecords.size(); i++) {
				if (timeRecords.get(i).id == newID) {
					doublette = true;
					break;
				}
			}
		}
		// Each retry reads and parses the file again and adds one level of recursion.
		return doublette ? GetNewID(context) : newID;
	}

	/*
	 * Checks if any time records or a last time record are stored
	 */
	public static boolean connection(Context context) {
		// Read the timerecording data
		String timeRecordJsonStr = null;
		String timeRecordJsonStrLastRecord = null;
		try {
			timeRecordJsonStr = ReadData("moser_zeiterfassung_timerecords",
					context);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			timeRecordJsonStrLastRecord = ReadData(
					"moser_zeiterfassung_last_record", context);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Type type = new TypeToken<ArrayList<TimeRecording>>() {
		}.getType();
		ArrayList<TimeRecording> timeRecords = new Gson().fromJson(
				timeRecordJsonStr, type);
		TimeRecording lastTimeRecord = new Gson().fromJson(
				timeRecordJsonStrLastRecord, TimeRecording.class);

		return (timeRecords != null && timeRecords.size() > 0) ||
				lastTimeRecord != null;
	}

	/*
	 * Checks if a given vouchernumber exists in the jobticket list
	 */
	public static boolean jobTicketExist(Context context, String vouchernumber) {
		String jsonToStr = null;
		try {
			jsonToStr = ReadData("moser_zeiterfassung_jobtickets", context);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Type type = new TypeToken<ArrayList<JobTicket>>() {
		}.getType();
		ArrayList<JobTicket> jobticketList = new Gson().fromJson(jsonToStr,
				type);
		if (jobticketList != null && jobticketList.size() > 0) {
			for (int i = 0; i < jobticketList.size(); i++) {
				if (jobticketList.get(i).vouchernumber.equals(vouchernumber)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/*
	 * Checks if a given wagerate exists in the wagerate list
	 */
	public static boolean wagerateExist(Context context, String wagerate) {
		String jsonToStr = null;
		try {
			jsonToStr = ReadData("moser_zeiterfassung_wagerate", context);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Type type = new TypeToken<ArrayList<Wagerate>>() {
		}.getType();
		ArrayList<Wagerate> wagerateList = new Gson().fromJson(jsonToStr,
				type);
		if (wagerateList != null && wagerateList.size() > 0) {
			for (int i = 0; i < wagerateList.size(); i++) {
				if (wagerateList.get(i).wagerate.equals(wagerate)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/*
	 * Gets the saved option chronik from the settings
	 */
	public static Integer GetSharedChronik(Context context) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		int chronik = settings.getInt("chronik", 30);
		editor.commit();
		return chronik;
	}

	/*
	 * Gets the saved option receiver email address from the settings
	 */
	public static String GetSharedReceiver(Context context) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		String receiverStr = settings.getString("receiver", "");
		editor.commit();
		return receiverStr;
	}

	/*
	 * Saves the given options in the settings
	 */
	public static void SaveOptions(Context context, ArrayList<Integer> daysList,
			Integer chronik, String receiver) {

		String newDays = "";
		if (daysList != null && daysList.size() > 0) {
			for (int i = 0; i < daysList.size(); i++) {
				newDays = i == 0 ? daysList.get(i).toString() : String.format(
						"%s,%s", newDays, daysList.get(i).toString());
			}
		}
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("days", newDays);
		editor.putInt("chronik", chronik);
		editor.putString("receiver", receiver);
		editor.commit();
	}

	/*
	 * Creates an xml file and send it with mail
	 */
	public static void TransmitTimeRecord(ArrayList<TimeRecording> timeRecords,
			String ids, Context context) throws IOException {
		ArrayList<TimeRecording> timeRecordsToTransmit = new ArrayList<TimeRecording>();
		ArrayList<String> imageListStr = new ArrayList<String>();
		ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();
		ArrayList<File> imageFileList = new ArrayList<File>();

		String fileName = "";
		String currTime = "";

		// Split the ID string
		String[] idArr = ids.split(", ");

		// Sort out all selected timerecords
		for (int i = 0; i < idArr.length; i++) {
			int currID = Integer.valueOf(idArr[i]);
			for (int j = 0; j < timeRecords.size(); j++) {
				if (timeRecords.get(j).id == currID) {
					timeRecordsToTransmit.add(timeRecords.get(j));
				}
			}
		}

		// Remove timerecords, which allready transmitted
		for (int i = timeRecordsToTransmit.size() - 1; i >= 0; i--) {
			if (timeRecordsToTransmit.get(i).status == 3) {
				timeRecordsToTransmit.remove(timeRecordsToTransmit.get(i));
			}
		}

		// Check if time records contains data
		if (!timeRecordsToTransmit.isEmpty()
				&& timeRecordsToTransmit.get(0) != null) {
			currTime = GetTimeFromString(
					timeRecordsToTransmit.get(0).carryoutdate,
					timeRecordsToTransmit.get(0).startofwork);
			fileName = String.format("%s_%s",
					timeRecordsToTransmit.get(0).vouchernumber, currTime);
		}

		// Path to the external storage
		String file_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/moser_zeiterfassung";
		File dir = new File(file_path);
		if (!dir.exists())
			dir.mkdirs();
		File newxmlfile = new File(dir, fileName + ".xml");
		try {
			newxmlfile.createNewFile();
		} catch (IOException e) {
			Log.e("IOException", "exception in createNewFile() method");
		}

		// we have to bind the new file with a FileOutputStream
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(newxmlfile);
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", "can't create FileOutputStream");
		}

		// we create a XmlSerializer in order to write xml data
		XmlSerializer serializer = Xml.newSerializer();
		// A failure while writing ends the transmission: nothing is mailed and no record is
		// marked as transmitted.
		try {
			// we set the FileOutputStream as output for the serializer, using
			// UTF-8 encoding

			// Get Current Date
			final Calendar c = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

			serializer.setOutput(fileos, "UTF-8");
			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			serializer.startDocument(null, Boolean.valueOf(true));

			// task
			serializer.startTag(null, "task");
			serializer.attribute("", "description", String.format(
					"Stunden- und Materialbuchungen vom %s",
					sdf.format(c.getTime())));

			// client
			serializer.startTag(null, "client");

			// costs
			serializer.startTag(null, "costs");

			// current time record
			for (int i = 0; i < timeRecordsToTransmit.size(); i++) {
				TimeRecording currTimeRecord = timeRecordsToTransmit.get(i);

				// splits keys, which are separated with commas
				String[] keyArr = currTimeRecord.key.split(", ");
				for (int j = 0; j < keyArr.length; j++) {
					// add
					serializer.startTag(null, "add");
					serializer.attribute("", "classification", String
							.valueOf(currTimeRecord.classification));
					serializer.attribute("", "key", keyArr[j]);
					serializer.attribute("", "quantity",
							GetConvertedTime(currTimeRecord.quantity));
					serializer.attribute("", "vouchernumber",
							currTimeRecord.vouchernumber);
					if (!currTimeRecord.wagerateNumber.equals("")) {
						serializer.attribute("", "wagerate",
								currTimeRecord.wagerateNumber);
					} else {
						serializer.attribute("", "wagerate",
								currTimeRecord.wagerate);
					}

					// let
					serializer.startTag(null, "let");
					serializer.attribute("", "carryoutdate",
							currTimeRecord.carryoutdate);
					serializer
							.attribute("", "startofwork",
									currTimeRecord.startofwork);
					serializer.attribute("", "endofwork",
							currTimeRecord.endofwork);
					serializer.attribute("", "comments", currTimeRecord.place);
					serializer.endTag(null, "let");

					// calculate
					serializer.startTag(null, "calculate");
					serializer.endTag(null, "calculate");

					serializer.endTag(null, "add");
				}

				// Add all images
				if (!currTimeRecord.images.equals("")) {
					// The images of one record are joined by the separator ",-,-,".
					String[] imageArr = currTimeRecord.images.split(",-,-,");
					for (int y = 0; y < imageArr.length; y++) {
						imageListStr.add(imageArr[y]);
					}
				}
			}

			// end costs
			serializer.endTag(null, "costs");
			// end client
			serializer.endTag(null, "client");
			// end task
			serializer.endTag(null, "task");

			serializer.endDocument();
			// write xml data into the FileOutputStream
			serializer.flush();
		} catch (Exception e) {
			Log.e("Exception", "error occurred while creating xml file");
			Toast.makeText(context, "Die Exportdatei konnte nicht erstellt werden.",
					Toast.LENGTH_SHORT).show();
			throw new IOException(e);
		} finally {
			// finally we close the file stream
			if (fileos != null)
				fileos.close();
		}

		// Remove duplicate image strings of a list
		HashSet hs = new HashSet();
		hs.addAll(imageListStr);
		imageListStr.clear();
		imageListStr.addAll(hs);

		// Create bitmap from string
		for (int i = 0; i < imageListStr.size(); i++) {
			// An image string that cannot be decoded gives null here and is left out.
			Bitmap bitmap = StringToBitMap(imageListStr.get(i));
			if (bitmap != null)
				imageList.add(bitmap);
		}

		// Write the bitmaps to a external storage
		if (imageList != null && imageList.size() > 0) {
			for (int i = 0; i < imageList.size(); i++) {
				imageFileList.add(WriteBitmapToFile(imageList.get(i),
						String.valueOf(i), fileName));
			}
		}

		Uri path = Uri.fromFile(new File(dir, fileName + ".xml"));
		// Several attachments have to go as an ArrayList in EXTRA_STREAM, and that needs
		// ACTION_SEND_MULTIPLE.
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE); // it's not
																	// ACTION_SEND
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_SUBJECT,
				"Nordtal Export Zeiterfassung App");
		String[] to = { Helper.GetSharedReceiver(context) };
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_TEXT,
				"Stundenbuchung f\u00fcr den Import in MOS'aik: ");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(path);
		if (imageFileList != null && imageFileList.size() > 0) {
			for (int i = 0; i < imageFileList.size(); i++) {
				uris.add(Uri.fromFile(imageFileList.get(i)));
			}
		}
		intent.putExtra(Intent.EXTRA_STREAM, uris);
		// startActivity returns as soon as the chooser opens. The records are marked as
		// transmitted even if the mail is never actually sent.
		try {
			// the user can choose the email client
			context.startActivity(Intent
					.createChooser(intent, "Send mail..."));

			Log.i("Finished sending email", "");

			// Set status that timerecord is transmittet
			for (int i = 0; i < timeRecordsToTransmit.size(); i++) {
				int currID = timeRecordsToTransmit.get(i).id;
				for (int j = 0; j < timeRecords.size(); j++) {
					if (timeRecords.get(j).id == currID) {
						timeRecords.get(j).status = 3;
					}
				}
			}

			// Write the new timerecords
			String jsonTimeRecords = new Gson().toJson(timeRecords);
			// The caller's list is changed in place and saved over the time record file.
			UpdateData("moser_zeiterfassung_timerecords", jsonTimeRecords,
					context);

		} catch (ActivityNotFoundException ex) {
			// Without a mail client the records keep their status, so they can be sent again
			// later.
			Toast.makeText(context, "There is no email client installed.",
					Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Converts the time from hours,minutes to hours.xx
	 */
	public static String GetConvertedTime(String timeToConvert) {
		String[] timeArr = timeToConvert.split(",");
		String time1 = timeArr[0];
		Double time2 = Double.valueOf(timeArr[1]);
		Double time21 = time2 / 60.0 * 100.0;
		String time22 = String.valueOf((int) Math.round(time21));
		if (time22.length() == 1) {
			time22 = String.format("0%s", time22);
		}
		return String.format("%s.%s", time1, time22);
	}

	/*
	 * Converts a bitmap in a File and stores it on the external storage
	 */
	public static File WriteBitmapToFile(Bitmap bmp, String bmp_id,
			String fileName) throws IOException {
		String file_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/moser_zeiterfassung/images";
		File dir = new File(file_path);
		if (!dir.exists())
			dir.mkdirs();
		// The index is appended after "_00": image 3 gives "_003.png" and image 10 gives
		// "_0010.png".
		File file = new File(dir, fileName + "_00" + bmp_id + ".png");
		FileOutputStream fOut = new FileOutputStream(file);
		try {
			// PNG is lossless, so the value 85 does not change the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
		} finally {
			fOut.close();
		}
		return file;
	}

	/*
	 * Converts a string to a bitmap
	 */
	public static Bitmap StringToBitMap(String encodedString) {
		try {
			byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0,
					encodeByte.length);
			return bitmap;
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
	}

	/*
	 * Converts a string to yyyyMMddHHmm
	 */
	public static String GetTimeFromString(String date, String time) {
		String currTime = "stundenbuchung";
		try {
			String[] dateArr = date.split("\\.");
			String[] timeArr = time.split(":");
			currTime = String.format("%s%s%s%s%s", dateArr[2], dateArr[1],
					dateArr[0], timeArr[0], timeArr[1]);
		} catch (Exception ex) {
			currTime = "stundenbuchung";
		}
		return currTime;
	}
}
