/*
 * Races the "sent" and "delivered" marks on one stored message from two threads, thirty times, and
 * checks that neither write undoes the other.
 */
package com.velsatia.app.xmpp;

import static org.junit.Assert.assertTrue;

import com.velsatia.app.models.MessageDetailModel;

import java.util.concurrent.CyclicBarrier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SWXmppDBTest {
	/** The server's ack (SWAckListener) and the peer's receipt (DeliveryReceiptListener) come on two threads at once: both marks stay. */
	@Test
	public void sentAndDeliveredMarksArrivingTogetherBothStay() throws Exception {
		// A single round may not hit the overlap, so the race is repeated with a new message id
		// each time.
		for (int i = 0; i < 30; i++) {
			MessageDetailModel m = SWXmppDB.createMessage("hi", "919000000301@xmpp2.messaging.example", "1", false, "both-" + i);
			// Two parties: the ack thread and this thread leave the barrier together.
			CyclicBarrier together = new CyclicBarrier(2);
			Thread ack = new Thread(() -> {
				await(together);
				SWXmppDB.markMessageSent(m.getMessageId());
			});
			ack.start();
			await(together);
			SWXmppDB.setMessageDelivered(m.getMessageId());
			// Joined before reading, so the sent mark has been written.
			ack.join();
			MessageDetailModel stored = SWXmppDB.getMessageById(m.getMessageId());
			assertTrue("message " + i, stored.isSent() && stored.isDelivered());
		}
	}

	/**
	 * The Runnable lambda cannot throw checked exceptions, so they are rethrown unchecked.
	 */
	private static void await(CyclicBarrier barrier) {
		try {
			barrier.await();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
