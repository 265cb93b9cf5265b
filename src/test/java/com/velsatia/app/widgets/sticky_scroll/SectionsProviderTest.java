/*
 * Robolectric tests of chat sections. SectionsProvider splits a message list so that each product
 * message opens a section that runs to the next product, and StickyHeadersItemDecoration draws a
 * ChatImageListAdapter header for each section. The first test wires a RecyclerView as the chat
 * list and reads the HeaderStore after one draw. The second appends messages through addMessage.
 * Each test creates the provider with getInstance(messages, true) before using it.
 */
package com.velsatia.app.widgets.sticky_scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.adapters.ChatImageListAdapter;
import com.velsatia.app.models.ChatMessage;
import com.velsatia.app.models.ProductDetailModelTest;
import com.velsatia.app.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectionsProviderTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@After
	public void settle() throws Exception {
		Servers.settle();
	}

	private static ChatMessage text(String body) {
		ChatMessage m = new ChatMessage();
		m.message = body;
		return m;
	}

	private static ChatMessage product(String mediumHeight) {
		ChatMessage m = text("product");
		m.hasProduct = true;
		// Both products share the server model and differ only in medium height, so their header
		// heights differ.
		m.product = ProductDetailModelTest.fromServer();
		m.product.setMediumHeight(mediumHeight);
		return m;
	}

	/** Wired as ChatFragment wires the chat list: product images are the sticky headers of their sections. */
	@Test
	public void eachProductMessageHeadsTheSectionUpToTheNextProduct() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ChatMessage first = product("400");
		ChatMessage second = product("600");
		ArrayList<ChatMessage> messages = new ArrayList<>(Arrays.asList(text("hi"), first, text("nice"), text("price?"), second, text("ok")));
		SectionsProvider.getInstance(messages, true);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// plain rows in place of the chat's own
		RecyclerView.Adapter<RecyclerView.ViewHolder> rows = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
				};
			}

			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			public int getItemCount() {
				return messages.size();
			}
		};
		list.setAdapter(rows);
		StickyHeadersItemDecoration decoration = new StickyHeadersBuilder().setAdapter(rows).setRecyclerView(list)
				.setHeaderAdapter(new ChatImageListAdapter(activity, new ArrayList<>(Arrays.asList(first, second)), messages))
				.setDrawOrder(DrawOrder.UnderItems).build(new Fragment());
		list.addItemDecoration(decoration);
		activity.setContentView(list);
		// Idling lays the list out, so it has a non-zero width and height for the bitmap, and the
		// draw makes the decoration compute its headers.
		shadowOf(Looper.getMainLooper()).idle();
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));

		HeaderStore store = decoration.getHeaderStore();
		long[] ids = new long[messages.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = store.getHeaderId(i);
		// "hi", before any product, has no section (-1). Positions 1 to 3 fall in section 0 and
		// positions 4 to 5 in section 1.
		assertEquals(Arrays.toString(new long[] {-1, 0, 0, 0, 1, 1}), Arrays.toString(ids));
		assertTrue(store.isFirstInSection(list.findViewHolderForAdapterPosition(4)));
		assertFalse(store.isFirstInSection(list.findViewHolderForAdapterPosition(5)));
		// "price?" at position 3 closes section 0, just before the second product.
		assertTrue(store.isLastInSection(list.findViewHolderForAdapterPosition(3)));
		// the header of the second section shows the second product, sized to the list width
		assertEquals(second.product.mediumHeightForColumn(1f, Utils.dpToPx(8)),
				store.getHeaderView(list.findViewHolderForAdapterPosition(5)).findViewById(R.id.chatImage).getLayoutParams().height);
	}

	/** Messages appended while the chat is open (ChatFragment: messages.add, then ChatListAdapter.updateSection). */
	@Test
	public void appendedMessagesJoinOrOpenSections() {
		ArrayList<ChatMessage> messages = new ArrayList<>(Arrays.asList(text("hi"), text("are you there?")));
		SectionsProvider.getInstance(messages, true);
		ChatMessage sent = product("400");
		messages.add(sent);
		SectionsProvider sections = SectionsProvider.getInstance(messages);
		sections.addMessage(sent);
		// The two plain messages come before any product, so position 0 has no section; the
		// product is at position 2.
		assertNull(sections.getSectionAt(0));
		assertSame(sent, sections.getMessageAt(2));

		ChatMessage reply = text("nice one");
		messages.add(reply);
		sections.addMessage(reply);
		// The reply joins the product's section, which now ends at position 3.
		assertEquals(3, sections.getSectionAt(3).getEndPosition());
		ChatMessage next = product("600");
		messages.add(next);
		sections.addMessage(next);
		assertSame(next, sections.getMessageAt(4));
		// The second product opens section 1 at position 4, while position 3 stays in section 0.
		assertEquals(1, sections.getSectionIndex(4));
		assertEquals(0, sections.getSectionIndex(3));
	}
}
