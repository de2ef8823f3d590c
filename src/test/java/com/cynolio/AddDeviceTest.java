/*
 * Drives the add-device flow end to end against CodeServer and the shadowed IR manager. choose()
 * starts the app and picks rows in ChooseDevice's type, brand and model lists, and testDevice()
 * follows on into TestDevice. send() clicks a button and waits until the shadow holds a given
 * running total of transmissions. The tests then check screens, popups, transmitted patterns and
 * the parameters CodeServer received. AppTest clears the transmissions and starts CodeServer
 * before each test, so counts start from zero.
 */
package com.cynolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.model.Globals;
import com.cynolio.model.IRCommunication;
import com.cynolio.model.IRFactory;
import com.cynolio.stubs.CodeServer;
import com.cynolio.stubs.ShadowConsumerIrManager;
import com.cynolio.stubs.ShadowConsumerIrManager.Transmission;
import com.cynolio2.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AddDeviceTest extends AppTest {

	ChooseDevice choose;

	/**
	 * This is the same list AppTest clears, so every count in this class is a total since the test
	 * began, not a count per click.
	 */
	static List<Transmission> tx() {
		return ShadowConsumerIrManager.transmissions();
	}

	/**
	 * Joins every adapter item's text with commas in adapter order, including leading items such
	 * as the chosen type and brand in the model list.
	 */
	static String rows(ListView l) {
		ListAdapter a = l.getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			b.append(i > 0 ? "," : "").append(a.getItem(i));
		return b.toString();
	}

	/**
	 * Waits until the list has an adapter and is visible, then clicks the first item equal to row.
	 * A missing row fails and names the rows that were there.
	 */
	static void pick(ListView l, String row) throws Exception {
		waitFor(() -> l.getAdapter() != null && l.getVisibility() == View.VISIBLE);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (row.equals(l.getAdapter().getItem(i))) {
				// performItemClick needs a view, so one is built from the adapter for position i.
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
				idle();
				return;
			}
		}
		fail(row + " not in " + rows(l));
	}

	/**
	 * Activities and dialogs both look the id up, and anything else fails the cast. Idling
	 * afterwards runs whatever the click posted.
	 */
	static void click(Object on, int id) {
		(on instanceof Activity ? ((Activity) on).findViewById(id) : ((Dialog) on).findViewById(id)).performClick();
		idle();
	}

	static String text(Object on, int id) {
		return ((TextView) (on instanceof Activity ? ((Activity) on).findViewById(id) : ((Dialog) on).findViewById(id))).getText().toString();
	}

	ListView list(int id) {
		return (ListView) choose.findViewById(id);
	}

	/** The app's start, then the chooser's rows: type, brand, model. */
	void choose(String... path) throws Exception {
		// Starts from the launcher intent; the cast asserts that, with no saved remote, the app
		// opens ChooseDevice.
		choose = (ChooseDevice) follow(launch(StartActivity.class, new Intent(Intent.ACTION_MAIN)));
		// The i-th entry is picked in the i-th list, so shorter paths stop earlier. choose("TV")
		// stops at the brand list, and choose() only opens the chooser.
		int[] lists = { R.id.listViewType, R.id.listViewBrand, R.id.listViewModel };
		for (int i = 0; i < path.length; i++)
			pick(list(lists[i]), path[i]);
	}

	Activity next(Activity from) throws Exception {
		// Polls the looper until something has been started, then opens it.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return follow(from);
	}

	/** TestDevice for the chooser's rows, past its first step (OK). */
	TestDevice testDevice(String... path) throws Exception {
		choose(path);
		TestDevice t = (TestDevice) next(choose);
		// Pressing OK is the first step every caller shares before testing.
		click(t, R.id.ok);
		return t;
	}

	void send(TestDevice t, int button, int total) throws Exception {
		click(t, button);
		// Waiting on the running total, rather than on one click, covers buttons that send a code
		// more than once.
		waitFor(() -> tx().size() == total);
	}

	/** TEST, then YES: the remote is fetched and opened in testing mode. */
	RemoteActivity remoteOnTest(TestDevice t) throws Exception {
		// TEST must send exactly one transmission. After YES the remote is fetched, so the started
		// activity is polled for.
		send(t, R.id.test, 1);
		click(t, R.id.yes);
		waitFor(() -> shadowOf(t).peekNextStartedActivity() != null);
		return (RemoteActivity) follow(t);
	}

	/**
	 * Returns the parameters of the first request to path, waiting until one arrives; later
	 * requests to the same path are never looked at.
	 */
	static Map<String, String> request(String path) throws Exception {
		waitFor(() -> CodeServer.requests(path).size() > 0);
		return CodeServer.requests(path).get(0).params;
	}

	@Test
	public void chooserStepsTypeBrandModelWithHelpAndBack() throws Exception {
		// Two entries stop at the model list. The test then walks back from there, checking the
		// help popup at each level.
		choose("TV", "Samsung");
		waitFor(() -> list(R.id.listViewModel).getVisibility() == View.VISIBLE);
		assertEquals("TV,Samsung,UE40 SERIES,LE32 SERIES", rows(list(R.id.listViewModel)));
		click(choose, R.id.help);
		assertEquals(choose.getString(R.string.choose_model_help, "Samsung TV"), text(popup(), R.id.message));
		choose.onBackPressed();
		assertEquals(View.VISIBLE, list(R.id.listViewBrand).getVisibility());
		assertEquals("TV,Samsung,LG,Philips,OTHER", rows(list(R.id.listViewBrand)));
		click(choose, R.id.help);
		assertEquals(choose.getString(R.string.choose_brand_help, "TV"), text(popup(), R.id.message));
		choose.onBackPressed();
		assertEquals(View.VISIBLE, list(R.id.listViewType).getVisibility());
		pick(list(R.id.listViewType), "Climate Control");
		assertEquals(choose.getString(R.string.climate_control_info), text(popup(), R.id.message));
		choose.onBackPressed();
		// From the type list, after the Climate Control info, it takes two backs before the
		// chooser finishes.
		choose.onBackPressed();
		assertTrue(choose.isFinishing());
	}

	@Test
	public void tryNextWalksChosenModelFirstThenTheOthersThenOffersReport() throws Exception {
		TestDevice t = testDevice("TV", "Samsung", "LE32 SERIES");
		// Transmissions per try: four tries of the chosen model, then four of the other, some
		// sending once and some three times. total accumulates them: after i=2 it is 1+1+3=5, and
		// after all eight it is 16.
		int[] repeats = { 1, 1, 3, 3, 1, 1, 3, 3 };
		int total = 0;
		for (int i = 0; i < 8; i++) {
			send(t, i == 0 ? R.id.test : R.id.trynext, total += repeats[i]);
			assertEquals(i < 4 ? "LE32 SERIES" : "UE40 SERIES", text(t, R.id.model));
			// total-1 is the last transmission of this try. LE32 codes carry 38028 and UE40 codes
			// carry 38000.
			assertEquals(i < 4 ? 38028 : 38000, tx().get(total - 1).carrierFrequency);
			// The remaining-tries count runs from 7 after the first try down to 0 after the
			// eighth.
			assertTrue(text(t, R.id.turnoffTXT34).startsWith(" (" + (7 - i) + " "));
		}
		// With nothing left, the button reads No. Pressing it opens a popup, and cancelling that
		// popup opens the report form.
		assertEquals(t.getString(R.string.no), text(t, R.id.trynext));
		click(t, R.id.trynext);
		assertEquals(t.getString(R.string.other_samsung_email_register), text(popup(), R.id.message));
		click(popup(), R.id.cancel);
		Dialog form = popup();
		assertEquals("Eg. X-1956", ((EditText) form.findViewById(R.id.edit)).getHint());
		((EditText) form.findViewById(R.id.edit)).setText("UE55X");
		click(form, R.id.ok);
		Map<String, String> report = request("/report");
		// The typed text goes into missing, and model is sent as any.
		assertEquals("TV|Samsung|any|UE55X", report.get("type") + "|" + report.get("brand") + "|" + report.get("model") + "|" + report.get("missing"));
		// Still 16: the report step transmitted nothing.
		assertEquals(16, tx().size());
	}

	@Test
	public void powerCodeMarkedNonexistentIsWarnedAboutAndSkipped() throws Exception {
		TestDevice t = testDevice("TV", "LG", "42LB SERIES");
		send(t, R.id.test, 1);
		click(t, R.id.trynext);
		assertEquals(t.getString(R.string.test_device_no_power, "42LB SERIES"), text(popup(), R.id.message));
		assertEquals(1, tx().size());
		// The next try sends three transmissions (total 4) and leaves one. That last one is
		// skipped without sending, which leaves zero.
		send(t, R.id.trynext, 4);
		assertTrue(text(t, R.id.turnoffTXT34).startsWith(" (1 "));
		click(t, R.id.trynext);
		assertEquals(4, tx().size());
		assertTrue(text(t, R.id.turnoffTXT34).startsWith(" (0 "));
	}

	@Test
	public void modelWithoutPowerCodeTestsAChosenFunction() throws Exception {
		// This model goes through ChooseFunction, which lists four functions; the one at position
		// 1 is tested and labels the test button Execute OFF.
		choose("Climate Control", "Daikin", "FTXS SERIES");
		ChooseFunction functions = (ChooseFunction) next(choose);
		ListView l = (ListView) functions.findViewById(R.id.listRemotes);
		assertEquals(4, l.getAdapter().getCount());
		l.performItemClick(null, 1, 1);
		TestDevice t = (TestDevice) next(functions);
		assertEquals("Execute OFF", text(t, R.id.test));
		click(t, R.id.ok);
		send(t, R.id.test, 1);
		assertEquals(9000, tx().get(0).pattern[0]);
		// Off: code 1 and 2 of this model, code 1 of the other, each sent once and three times
		assertTrue(text(t, R.id.turnoffTXT34).startsWith(" (5 "));
	}

	@Test
	public void keepAsksModelNameAndSavesTheTestedRemote() throws Exception {
		// With only type and brand chosen, the device fetched from CodeServer is 1021.
		TestDevice t = testDevice("TV", "Philips");
		RemoteActivity remote = remoteOnTest(t);
		// request() returns the first /codes request each time, so all three values come from the
		// same request.
		assertEquals("1021|1|1", request("/codes").get("id") + "|" + request("/codes").get("version") + "|" + request("/codes").get("repeatCount"));
		assertEquals("1021", request("/add_device").get("device"));
		assertEquals(View.VISIBLE, remote.findViewById(R.id.saveDeviceBar).getVisibility());
		click(remote, R.id.testKeepDevice);
		Dialog prompt = popup();
		assertEquals(remote.getString(R.string.enter_model_name), text(prompt, R.id.message));
		// OK with an empty name shows the name error and leaves the prompt open for the retry
		// below.
		click(prompt, R.id.ok);
		assertEquals(remote.getString(R.string.please_enter_remote_name), text(popup(), R.id.message));
		((EditText) prompt.findViewById(R.id.edit)).setText("pfl 4");
		click(prompt, R.id.ok);
		// The saved name is the brand plus the typed model upper-cased, while /associate_model
		// gets the text as typed.
		assertTrue(HttpConnectionUtils.readFile("1021.json").contains("\"name\":\"Philips PFL 4\""));
		assertEquals("pfl 4", request("/associate_model").get("model"));
		assertEquals(TestDevice.RESULT_TESTDEVICE_SUCCESS, shadowOf(remote).getResultCode());
		// The shadow delivers no results by itself. Handing the remote's result to TestDevice is
		// what makes it finish.
		shadowOf(t).receiveResult(new Intent(t, RemoteActivity.class), TestDevice.RESULT_TESTDEVICE_SUCCESS, null);
		assertTrue(t.isFinishing());
	}

	@Test
	public void yesWithTheServerDownShowsTheErrorAndOpensNothing() throws Exception {
		TestDevice t = testDevice("TV", "Philips");
		send(t, R.id.test, 1);
		// Stopping CodeServer after TEST makes the fetch behind YES fail. The test then waits for
		// pd to close before reading the popup.
		CodeServer.stop();
		click(t, R.id.yes);
		waitFor(() -> !t.pd.isShowing());
		assertEquals(t.getString(R.string.err_internet), text(popup(), R.id.message));
		assertNull(shadowOf(t).getNextStartedActivity());
		// No remote was counted.
		assertEquals(0, t.retrieveIntFromPreff(Globals.FAIRY_NO_REMOTES));
	}

	@Test
	public void nextDeletesTheTestedRemoteAndGoesBackToTesting() throws Exception {
		TestDevice t = testDevice("TV", "Samsung", "UE40 SERIES");
		RemoteActivity remote = remoteOnTest(t);
		// The tested remote is saved in the private Globals.FAIRY_FOLDER directory under its id,
		// 1001 here.
		File saved = new File(remote.getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE), "1001.json");
		assertTrue(saved.exists());
		click(remote, R.id.testNextDevice);
		assertFalse(saved.exists());
		assertTrue(remote.isFinishing());
		assertEquals(0, remote.retrieveIntFromPreff(Globals.FAIRY_NO_REMOTES));
		// Passing the remote's result code back returns TestDevice to trying, and the button reads
		// try next again.
		shadowOf(t).receiveResult(new Intent(t, RemoteActivity.class), shadowOf(remote).getResultCode(), null);
		assertEquals(t.getString(R.string.try_next), text(t, R.id.trynext));
		// Backed out without keeping a remote: the next start opens the chooser again
		assertTrue(follow(launch(StartActivity.class, new Intent(Intent.ACTION_MAIN))) instanceof ChooseDevice);
	}

	@Test
	public void otherRowReportChecksDetailsBrandAndKnownBrands() throws Exception {
		choose("TV");
		// Each case pairs model and brand text with an expected message prefix, where 0 means no
		// message is checked. Only the Grundig and sony cases reach /report, and sony's report
		// comes after its popup is cancelled.
		String[][] cases = { { "", "" }, { "X1", "" }, { "X1", "samsung" }, { "X2", "Grundig" }, { "X1", "sony" } };
		int[] answers = { R.string.please_enter_model, R.string.please_enter_brand, R.string.please_try_all_models, 0, R.string.please_try_brands };
		for (int i = 0; i < cases.length; i++) {
			pick(list(R.id.listViewBrand), "OTHER");
			assertEquals(choose.getString(R.string.other_samsung_email_register2), text(popup(), R.id.message));
			click(popup(), R.id.cancel);
			Dialog form = popup();
			((EditText) form.findViewById(R.id.edit)).setText(cases[i][0]);
			((EditText) form.findViewById(R.id.editBrand)).setText(cases[i][1]);
			click(form, R.id.ok);
			if (answers[i] != 0)
				assertTrue(text(popup(), R.id.message).startsWith(choose.getString(answers[i])));
		}
		// The message for sony ends with a blank line and then DVD.
		assertTrue(text(popup(), R.id.message).endsWith("\n\nDVD"));
		click(popup(), R.id.cancel);
		waitFor(() -> CodeServer.requests("/report").size() == 2);
		assertEquals("Grundig", CodeServer.requests("/report").get(0).params.get("brand"));
		assertEquals("sony", CodeServer.requests("/report").get(1).params.get("brand"));
		assertEquals("TV", CodeServer.requests("/report").get(1).params.get("type"));
	}

	@Test
	public void emptyListOffersToEmailUs() throws Exception {
		CodeServer.stop();
		// Another server takes CodeServer's port and answers {} to every path, which makes the
		// chooser show no_selection.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Globals.SERVER).getPort()), 0);
		empty.createContext("/", x -> {
			// The length 2 matches the two bytes written.
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("{}".getBytes());
			x.close();
		});
		empty.start();
		try {
			choose();
			waitFor(() -> popupText().contains(choose.getString(R.string.no_selection)));
			assertEquals(choose.getString(R.string.email), text(popup(), R.id.ok));
			click(popup(), R.id.ok);
			Intent mail = shadowOf(choose).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("mailto:" + choose.getString(R.string.contact_email), mail.getDataString());
		} finally {
			// Stopping in finally frees the port for the next test's CodeServer even if an
			// assertion fails.
			empty.stop(0);
		}
	}

	@Test
	public void irChannelSendsProntoAndDecimalCodesRepeatCountTimes() throws Exception {
		IRCommunication ir = IRFactory.createIRChannel();
		// Pronto text sent twice plus a decimal code sent once make three transmissions; index 1
		// is the second Pronto one.
		ir.sendIRCode("0000 006D 0001 0001 0156 00AB 0015 05F4", 2, true);
		ir.sendIRCode("38000,342,171,21", 1, false);
		assertEquals(3, tx().size());
		assertEquals(38028, tx().get(1).carrierFrequency);
		assertArrayEquals(new int[] { 8993, 4496, 552, 40075 }, tx().get(1).pattern);
		assertEquals(38000, tx().get(2).carrierFrequency);
		// In the decimal form the first value is the carrier. Each following count appears as
		// count*1000000/38000, truncated: 342 gives 9000, 171 gives 4500 and 21 gives 552.
		assertArrayEquals(new int[] { 9000, 4500, 552 }, tx().get(2).pattern);
	}
}
