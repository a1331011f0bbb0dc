/*
 * Runs the background tasks and the APIActionsImpl client against a local ServiceStub and checks
 * how replies become results or error codes. Each task is given a Recorder, and the test waits
 * until one of its callbacks marks it done. The expected codes are 401 and 404 taken from the HTTP
 * status, 411 for a reply without success, and -10 when no connection can be made. Every test gets
 * a new stub from setUp; some also change the velvetor.server system property.
 */
package com.velvetor.android.na.esjan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvetor.android.common.commlib.action.ChangeAnumberTask;
import com.velvetor.android.common.commlib.action.CreateAccountTask;
import com.velvetor.android.common.commlib.action.ForgotPasswordTask;
import com.velvetor.android.common.commlib.action.GetBalanceInfoTask;
import com.velvetor.android.common.commlib.action.InitiateCallTask;
import com.velvetor.android.common.commlib.action.SendMessageTask;
import com.velvetor.android.common.commlib.actionlistener.IOnAnumChangeCompleted;
import com.velvetor.android.common.commlib.actionlistener.IOnCreateAccountCompleted;
import com.velvetor.android.common.commlib.actionlistener.IOnForgotPasswordCompleted;
import com.velvetor.android.common.commlib.actionlistener.IOnGetBalanceInfo;
import com.velvetor.android.common.commlib.actionlistener.IOnInitiateCallCompleted;
import com.velvetor.android.common.commlib.actionlistener.IOnSendMessageCompleted;
import com.velvetor.android.common.commlib.http.APIActionsImpl;
import com.velvetor.android.common.commlib.http.AmiComException;
import com.velvetor.android.common.commlib.http.AmiError;
import com.velvetor.android.common.commlib.http.AmiResponse;
import com.velvetor.android.common.utils.commonlib.domain.BalanceInfo;
import com.velvetor.android.common.utils.commonlib.domain.NewUser;
import com.velvetor.android.na.esjan.authentication.VelvetorServerAuthenticate;
import com.velvetor.stub.ServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private static final String USER = "+447700900001";
	private ServiceStub stub;

	/** Listens to every task; exactly one callback ends a task. */
	static class Recorder implements IOnCreateAccountCompleted, IOnForgotPasswordCompleted, IOnGetBalanceInfo,
			IOnInitiateCallCompleted, IOnSendMessageCompleted, IOnAnumChangeCompleted {
		AmiResponse response;
		BalanceInfo balance;
		AmiError error;
		/**
		 * Set by every callback, including onTaskError, and polled by run.
		 */
		boolean done;

		public void onCreateAccountCompleted(AmiResponse r) { response = r; done = true; }
		public void onForgotPasswordCompleted(AmiResponse r) { response = r; done = true; }
		public void onGetBalanceInfo(BalanceInfo b) { balance = b; done = true; }
		public void onInitiateCallTaskCompleted(AmiResponse r) { response = r; done = true; }
		public void onSendMessageTaskCompleted(AmiResponse r) { response = r; done = true; }
		public void onAnumChangeTaskCompleted(AmiResponse r) { response = r; done = true; }
		public void onTaskError(AmiError e) { error = e; done = true; }
	}

	@Before
	public void setUp() throws Exception {
		stub = TestSupport.startService();
	}

	@After
	public void tearDown() throws Exception {
		stub.stop();
	}

	/**
	 * Tasks finish asynchronously after execute, so this blocks until the recorder reports an
	 * outcome.
	 */
	private Recorder run(Recorder recorder) throws Exception {
		TestSupport.until(() -> recorder.done);
		return recorder;
	}

	@Test
	public void callerSignsUpAndUsesEveryCallOfTheService() throws Exception {
		// Name, email and accepted terms are set here; the bare NewUser in
		// aReplyWithoutSuccessBecomes411 is refused.
		NewUser nu = new NewUser(USER);
		nu.setName("Ann");
		nu.setEmail("ann@example.org");
		nu.setTermsAccept(true);
		Recorder created = new Recorder();
		new CreateAccountTask(created).execute(nu);
		assertTrue(run(created).response.isSuccess());

		// The password is read back from the stub, which created it for the new account.
		String token = new VelvetorServerAuthenticate().userSignIn(USER, TestSupport.password(stub, USER), "Full access").getToken();
		assertFalse(token.isEmpty());
		Recorder balance = new Recorder();
		new GetBalanceInfoTask(balance).execute(token);
		assertEquals(0.50, run(balance).balance.getBalance(), 0.001);

		Recorder call = new Recorder();
		// The call brings the balance from 0.50 to 0.30. The stub records it as user, called
		// number, then callback number.
		new InitiateCallTask(call).execute(token, "+447700900002", "+4930123456", "0");
		assertEquals(0.30, run(call).response.getBalanceInfo().getBalance(), 0.001);
		assertArrayEquals(new String[] {USER, "+4930123456", "+447700900002"}, stub.callbacks().get(0));

		Recorder anumber = new Recorder();
		// After the A-number change, a makecall without a callback argument uses the new number.
		new ChangeAnumberTask(anumber).execute(token, "+447700900003");
		assertTrue(run(anumber).response.isSuccess());
		assertEquals("+447700900003", stub.anumber(USER));
		new APIActionsImpl().makecall(token, "+4930654321");
		assertArrayEquals(new String[] {USER, "+4930654321", "+447700900003"}, stub.callbacks().get(1));

		Recorder sms = new Recorder();
		// The SMS spends the remaining 0.30, and the stub records user, recipient and text.
		new SendMessageTask(sms).execute(token, "+4930123456", "hello");
		assertEquals(0.0, run(sms).response.getBalanceInfo().getBalance(), 0.001);
		assertArrayEquals(new String[] {USER, "+4930123456", "hello"}, stub.sentSms().get(0));

		String oldPassword = TestSupport.password(stub, USER);
		Recorder forgot = new Recorder();
		// The reset adds a second outbox message and replaces the password. The new password gives
		// a different token, and the old password is refused.
		new ForgotPasswordTask(forgot).execute(USER, "0");
		assertTrue(run(forgot).response.isSuccess());
		assertEquals(2, stub.outbox(USER).size());
		String login = new APIActionsImpl().login(USER, TestSupport.password(stub, USER));
		assertNotEquals(token, login);
		assertFalse(login.isEmpty());
		try {
			new VelvetorServerAuthenticate().userSignIn(USER, oldPassword, "Full access");
			fail();
		} catch (Exception e) {
			assertEquals("Wrong number or password", e.getMessage());
		}
	}

	@Test
	public void aStatusOtherThan200BecomesThatCode() throws Exception {
		Recorder balance = new Recorder();
		// A token the stub does not know gives 401 through onTaskError, and no balance is
		// delivered.
		new GetBalanceInfoTask(balance).execute("unknown-token");
		assertEquals(401, run(balance).error.getCode());
		assertNull(balance.balance);
		try {
			new APIActionsImpl().makecall("unknown-token", "+4930123456", "+447700900002");
			fail();
		} catch (AmiComException e) {
			assertEquals(401, e.getCode());
		}
		// setNewAnumber reports every failure as null
		assertNull(new APIActionsImpl().setNewAnumber("unknown-token", "+447700900003"));
		// The client is pointed at a path the stub does not serve, so sign-in fails with the
		// status 404.
		System.setProperty("velvetor.server", stub.url() + "/moved");
		try {
			new VelvetorServerAuthenticate().userSignIn(USER, "1234", "Full access");
			fail();
		} catch (AmiComException e) {
			assertEquals(404, e.getCode());
		}
	}

	@Test
	public void aReplyWithoutSuccessBecomes411() throws Exception {
		// A NewUser with only a number is refused: the reply lacks success, giving 411, and
		// nothing reaches the outbox.
		NewUser nu = new NewUser(USER);
		Recorder created = new Recorder();
		new CreateAccountTask(created).execute(nu);
		assertEquals(411, run(created).error.getCode());
		assertTrue(stub.outbox(USER).isEmpty());

		String token = new APIActionsImpl().login(USER, TestSupport.register(stub, USER));
		// Two calls spend the credit, so the third is refused with a not-enough-credit message and
		// no third callback is recorded.
		new APIActionsImpl().makecall(token, "+4930123456");
		new APIActionsImpl().makecall(token, "+4930123456");
		Recorder call = new Recorder();
		new InitiateCallTask(call).execute(token, USER, "+4930123456", "0");
		assertEquals(411, run(call).error.getCode());
		assertTrue(call.error.getMessage().contains("Not enough credit"));
		assertEquals(2, stub.callbacks().size());

		Recorder forgot = new Recorder();
		// A reset for an unregistered number is refused with 411.
		new ForgotPasswordTask(forgot).execute("+447700900009", "1");
		assertEquals(411, run(forgot).error.getCode());
	}

	@Test
	public void aServerThatDoesNotAnswerGivesTheCallMinus10() throws Exception {
		// Binds a free port and closes it again, so nothing listens there and connections to it
		// fail.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("velvetor.server", "http://127.0.0.1:" + port);
		Recorder call = new Recorder();
		new InitiateCallTask(call).execute("token", USER, "+4930123456", "0");
		// A failed connection gives -10 and no response, and every task below reports the same
		// code.
		assertEquals(-10, run(call).error.getCode());
		assertNull(call.response);
		NewUser nu = new NewUser(USER);
		nu.setTermsAccept(true);
		Recorder created = new Recorder();
		new CreateAccountTask(created).execute(nu);
		assertEquals(-10, run(created).error.getCode());
		Recorder forgot = new Recorder();
		new ForgotPasswordTask(forgot).execute(USER, "0");
		assertEquals(-10, run(forgot).error.getCode());
		Recorder balance = new Recorder();
		new GetBalanceInfoTask(balance).execute("token");
		assertEquals(-10, run(balance).error.getCode());
		Recorder sms = new Recorder();
		new SendMessageTask(sms).execute("token", "+4930123456", "hello");
		assertEquals(-10, run(sms).error.getCode());
	}
}
