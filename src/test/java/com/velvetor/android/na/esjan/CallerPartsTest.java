/*
 * Checks the shared helpers the caller app relies on: the SAX handler that turns buddy XML into
 * Buddy objects, the JSON-backed BalanceTransfer, MSISDN normalisation against a region, the
 * connectivity and SIM readers with their fallbacks, and contact lookups. Each test builds its own
 * input and asserts only on returned values. The only state the tests share is the Robolectric
 * application, which TestSupport.addContact fills with one contact.
 */
package com.velvetor.android.na.esjan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.velvetor.android.common.utils.commonlib.BuddiesHandler;
import com.velvetor.android.common.utils.commonlib.ConnectivityInfo;
import com.velvetor.android.common.utils.commonlib.domain.BalanceTransfer;
import com.velvetor.android.common.utils.commonlib.domain.Buddy;
import com.velvetor.android.common.utils.contactlib.ContactListUtils;
import com.velvetor.android.common.utils.phonelib.MSISDN;
import com.google.i18n.phonenumbers.NumberParseException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class CallerPartsTest {
	/**
	 * Two buddies. The first is spread over indented lines and has an email. The second is on one
	 * line with a space-padded nick and no email, so the handler must trim text and leave a
	 * missing element unset.
	 */
	private static final String BUDDIES = "<buddies>\n <amibuddy>\n  <nick>Anna</nick>\n  <email>anna@example.org</email>\n"
			+ "  <msisdn>+4930123456</msisdn>\n </amibuddy>\n <amibuddy><nick> Bob </nick><msisdn>+447700900002</msisdn></amibuddy>\n</buddies>";

	@Test
	public void aBuddyListParsesWithAndWithoutNamespaces() throws Exception {
		// The same handler runs under both parser modes. With namespace awareness off, SAX may
		// report an element only by its qualified name with an empty local name, so the handler
		// has to match names either way.
		for (boolean namespaces : new boolean[] {true, false}) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(namespaces);
			BuddiesHandler handler = new BuddiesHandler();
			factory.newSAXParser().parse(new ByteArrayInputStream(BUDDIES.getBytes(StandardCharsets.UTF_8)), handler);
			List<Buddy> buddies = handler.getBuddies();
			assertEquals(2, buddies.size());
			assertEquals("Anna", buddies.get(0).getNick());
			assertEquals("anna@example.org", buddies.get(0).getEmail());
			assertEquals("+4930123456", buddies.get(0).getMobile());
			// The XML holds " Bob " with spaces, so character data is trimmed before it is stored.
			assertEquals("Bob", buddies.get(1).getNick());
			// A missing email element gives null, not an empty string.
			assertEquals(null, buddies.get(1).getEmail());
		}
	}

	@Test
	public void aBalanceTransferReadsItsKeysAndDefaultsTheMissingOnes() throws Exception {
		// All keys are present. exchangerate and maxallowed_incurrency arrive as JSON strings and
		// are parsed to floats, while maxallowed is a JSON number.
		BalanceTransfer full = new BalanceTransfer(new JSONObject("{\"status\":\"OK\",\"message\":\"done\",\"isallowed\":true,"
				+ "\"currencycode\":\"HUF\",\"maxallowed\":500,\"exchangerate\":\"390.5\",\"receiver\":\"+3612345678\","
				+ "\"maxallowed_incurrency\":\"195250\"}"));
		assertEquals("OK", full.getStatus());
		assertEquals("done", full.getMessage());
		assertTrue(full.isAllowed());
		assertEquals("HUF", full.getCurrencyCode());
		assertEquals(500, full.getMaxAllowed());
		assertEquals(390.5f, full.getExchangeRate(), 0.001);
		assertEquals("+3612345678", full.getReceiver());
		assertEquals(195250f, full.getAmountInCurrency(), 0.001);
		// There is no amount key, so the amount falls back to 0 even though every other value was
		// supplied.
		assertEquals(0, full.getAmount());

		// An empty object must not make the constructor throw; each getter falls back to a
		// default, so a reply missing keys can still be built.
		BalanceTransfer empty = new BalanceTransfer(new JSONObject("{}"));
		assertEquals("", empty.getStatus());
		assertFalse(empty.isAllowed());
		assertEquals("EUR", empty.getCurrencyCode());
		assertEquals(1.0f, empty.getExchangeRate(), 0.001);
		assertEquals(0f, empty.getAmountInCurrency(), 0.001);
		try {
			// A rate that is present but not numeric is not defaulted: the parse failure escapes
			// the constructor as a NumberFormatException.
			new BalanceTransfer(new JSONObject("{\"exchangerate\":\"high\"}"));
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void anMsisdnIsMadeInternationalForItsRegion() throws Exception {
		// The region is given in lower case and is accepted. The national leading 0 is replaced by
		// country code 44, and the ISO code comes back upper-cased.
		MSISDN local = new MSISDN("020 7946 0000", "gb");
		assertTrue(local.isLocal());
		assertTrue(local.isValid());
		assertEquals("+442079460000", local.getMSISDN());
		assertEquals("44", local.getCC());
		assertEquals("GB", local.getCountryISOCode());

		// A number already in + form keeps its own country even though the region is GB, so the
		// region only applies to numbers without a prefix.
		MSISDN international = new MSISDN("+4930123456", "GB");
		assertFalse(international.isLocal());
		assertTrue(international.isValid());
		assertEquals("49", international.getCC());
		assertEquals("DE", international.getCountryISOCode());

		assertEquals("+4930123456", new MSISDN("4930123456", "GB").getMSISDN()); // retried with 00
		MSISDN fromUs = new MSISDN("4930123456", "US"); // retried with 011
		assertTrue(fromUs.isValid());
		assertEquals("+4930123456", fromUs.getMSISDN());

		// A number too short to be real is still formatted, as +44 followed by its digits, but is
		// flagged invalid, so getMSISDN returns a value even when isValid is false.
		MSISDN invalid = new MSISDN("12345", "GB");
		assertFalse(invalid.isValid());
		assertEquals("+4412345", invalid.getMSISDN());
		try {
			// Text with no usable digits cannot be parsed at all, and the constructor lets the
			// NumberParseException through instead of building an invalid object.
			new MSISDN("call me", "GB");
			fail();
		} catch (NumberParseException expected) {
		}
	}

	@Test
	public void connectivityAndTheSimAreReadWithTheirFallbacks() {
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The default Robolectric connectivity shadow reports a connected network.
		assertTrue(ConnectivityInfo.isNetworkConnection(ctx));
		// Mobile and Wi-Fi are both marked disconnected, after which isNetworkConnection reports
		// no connection.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertFalse(ConnectivityInfo.isNetworkConnection(ctx));

		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// With a five-digit operator code, getSimMCC returns its first three digits.
		shadowOf(tm).setSimOperator("26201");
		assertEquals("26201", ConnectivityInfo.getSimOperator(ctx));
		assertEquals("262", ConnectivityInfo.getSimMCC(ctx));
		// With an empty SIM operator, both getters return a fixed fallback instead of an empty
		// string.
		shadowOf(tm).setSimOperator("");
		assertEquals("234-01", ConnectivityInfo.getSimOperator(ctx));
		assertEquals("234", ConnectivityInfo.getSimMCC(ctx));

		// The second argument picks how the locale is read. With an empty SIM country, the "nosim"
		// query yields GB.
		shadowOf(tm).setSimCountryIso("");
		assertEquals("GB", ConnectivityInfo.getLocale(ctx, "nosim"));
		shadowOf(tm).setSimCountryIso("de");
		assertEquals("de", ConnectivityInfo.getLocale(ctx, "locale"));
		// In "locale" mode, SIM countries de and at both give de, so different SIM countries can
		// map to one result.
		shadowOf(tm).setSimCountryIso("at");
		assertEquals("de", ConnectivityInfo.getLocale(ctx, "locale"));
	}

	@Test
	public void contactsAreLookedUpByIdAndByNumber() {
		// The shadow contacts provider gives this first contact id 1, so id 2 matches nothing and
		// yields an empty string rather than null.
		TestSupport.addContact("Anna", "+4930123456");
		assertEquals("+4930123456", ContactListUtils.getContactNumber(RuntimeEnvironment.getApplication(), "1"));
		assertEquals("", ContactListUtils.getContactNumber(RuntimeEnvironment.getApplication(), "2"));
		// getContactName matches on part of a stored number: "30123" occurs inside +4930123456.
		assertEquals("Anna", ContactListUtils.getContactName(RuntimeEnvironment.getApplication(), "30123"));
		assertEquals("Anna", ContactListUtils.getContactNameByFullNumber(RuntimeEnvironment.getApplication(), "+4930123456").getName());
		// When no contact matches, the returned object is still non-null and its name is the
		// number that was looked up.
		assertEquals("+4989123456", ContactListUtils.getContactNameByFullNumber(RuntimeEnvironment.getApplication(), "+4989123456").getName());
	}
}
