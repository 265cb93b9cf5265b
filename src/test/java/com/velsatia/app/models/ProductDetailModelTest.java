package com.velsatia.app.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.os.Parcel;

import com.activeandroid.query.Select;
import com.google.gson.GsonBuilder;
import com.velsatia.app.Servers;
import com.velsatia.app.utilities.api.ApiHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models' JSON, Parcel and storage rules: products, chat messages, buys in the recycle bin. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailModelTest {
	static final String SERVER_PRODUCT = "{\"pid\":\"42\",\"pname\":\"Tote \\\"Luna\\\"\",\"purl\":\"http://www.exampleshop.example/bags/42-tote\","
			+ "\"simg\":\"http://img.example/42s.png\",\"mimg\":\"http://img.example/42m.png\",\"limg\":\"http://img.example/42l.png\","
			+ "\"sh\":\"200\",\"mh\":\"400\",\"price\":\"1299\",\"mrp\":\"1599\",\"cur\":\"INR\",\"cid\":\"3\",\"cname\":\"Bags\","
			+ "\"sid\":\"5\",\"sname\":\"Luna\",\"bgcolor\":\"#aabbcc\",\"imres\":\"300x400\",\"oos\":0}";

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@After
	public void settle() throws Exception {
		Servers.settle();
	}

	/** A product of a listing, read as ApiResponseParser reads it. */
	public static ProductDetailModel fromServer() {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(SERVER_PRODUCT, ProductDetailModel.class);
	}

	@Test
	public void productJsonWrittenForAFeedItemReadsBackTheSame() throws Exception {
		ProductDetailModel p = fromServer();
		// BuysNotificationService stores toJson() as a feed item's pinfo; FragmentFeed reads it with the JSON constructor
		ProductDetailModel back = new ProductDetailModel(new JSONObject(p.toJson()));
		assertEquals(p.toString(), back.toString());
		assertEquals("Tote \"Luna\"", back.getProductName());
		assertEquals("300x400", back.getImRes());
		assertEquals("3", ProductDetailModel.fromJson(p.toJson()).getCategoryId());
		// a text that is not a product gives an empty one, not an error
		assertNull(ProductDetailModel.fromJson("not json").getProductId());
		p.calculateEarnings();
		assertEquals("195", p.getEarnings());
	}

	@Test
	public void imageHeightFollowsTheColumnWidth() {
		ProductDetailModel p = fromServer();
		float width = Resources.getSystem().getDisplayMetrics().widthPixels;
		// a 300 px wide image of medium height 400, shown across the screen or in one of two columns
		assertEquals(width * 400 / 300, p.mediumHeightForColumn(1f, 0f), 1);
		assertEquals((width / 2 - 20) * 400 / 300, p.mediumHeightForColumn(0.5f, 20f), 1);
		assertEquals(1000, p.mediumHeightForScale(750));
	}

	@Test
	public void messageWithProductSurvivesAParcel() {
		MessageDetailModel m = new MessageDetailModel();
		m.setThreadId("thread-1");
		m.setOtherParticipant("919800000002@xmpp2.messaging.example");
		m.setMessage("Tote");
		m.setMessageId("m-" + System.nanoTime());
		m.setIncoming(true);
		m.setTimestamp("1700000000000");
		m.setDelivered(true);
		m.setSubject("product");
		ProductDetailModel product = fromServer();
		product.setProductId("p" + System.nanoTime());
		m.setProduct(product);

		Parcel parcel = Parcel.obtain();
		m.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		MessageDetailModel back = MessageDetailModel.CREATOR.createFromParcel(parcel);
		assertEquals(m.getData(), back.getData());
		assertEquals(product.getProductId(), back.getProduct().getProductId());
		assertEquals("Tote \"Luna\"", back.getProduct().getProductName());
	}

	@Test
	public void deletedBuyGoesToTheRecycleBinWithItsProduct() throws Exception {
		String pid = "b" + System.nanoTime();
		ProductDetailModel product = fromServer();
		product.setProductId(pid);
		product.markUpdatedAndSave();
		new ModelBuyNowDetails().updateFromProduct(product).save();

		// the buys list reads it from the store; its delete button puts it in the recycle bin (ArchiveBuysRecyclerAdapter)
		ModelBuyNowDetails buy = new Select().from(ModelBuyNowDetails.class).where("buynow_product_id = ?", pid).executeSingle();
		assertEquals("www.exampleshop.example", buy.getmStrStoreDomainName());
		assertEquals("Luna", buy.getmStrStoreSecName());
		RecycleBinModel.addToRecycleBin(buy);
		RecycleBinModel bin = new Select().from(RecycleBinModel.class).where("data_id = ?", pid).executeSingle();
		assertEquals("RECYCLABLE_MODEL_TYPE_BUY_NOW", bin.getType());
		assertEquals(ApiHelper.getAppVersionCode(), bin.getAppVersion());
		JSONObject data = new JSONObject(bin.getData());
		assertEquals(pid, data.getString("buynow_product_id"));
		assertEquals("www.exampleshop.example", data.getString("buynow_store_domain_name"));
		assertEquals("Tote \"Luna\"", new JSONObject(data.getString("buynow_product")).getString("pname"));
	}
}
