package com.velsatia.app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.address_book.AddressBookModel;
import com.velsatia.app.utilities.Utils;

/**
 * Custom view to display contact badge. Displays contact name and image if
 * present.
 * 
 */
public class ContactBadgeView extends RelativeLayout
{
    
    private ImageView contactImageView;
    private TextView contactInitialView;
    private TextView contactNameView;
    private RelativeLayout contactBgView;
    
    /**
     * Constructor for programmatic instantiation.
     * 
     * @param context
     *            the context to use
     */
    public ContactBadgeView(Context context)
    {
        super(context);
        init(context);
    }
    
    /**
     * Constructor for programmatic instantiation.
     * 
     * @param context
     *            Context
     * @param attrs
     *            AttibuteSet
     */
    public ContactBadgeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Constructor for programmatic instantiation.
     * 
     * @param context
     *            Context
     * @param attrs
     *            AttibuteSet
     * @param defStyle
     */
    public ContactBadgeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Constructor for programmatic instantiation.
     * 
     * @param context
     *            Context
     * @param attrs
     *            AttibuteSet
     * @param defStyleAttr
     * @param defStyleRes
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ContactBadgeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
    
    /**
     * Initialize contact badge.
     * 
     * @param context
     */
    public void init(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With this view as root, the layout is attached here and the returned view is this badge
        // itself.
        View addressBookIndividualLiew = inflater.inflate(R.layout.user_badge_layout, this);
        
        // Every setter and getter relies on these fields, so binding must finish inside
        // construction.
        bindViews(addressBookIndividualLiew);
        
    }
    
    /**
     * Find views to be used with data population.
     * 
     * @param addressBookLayout
     */
    private void bindViews(View addressBookLayout)
    {
        contactImageView = (ImageView) addressBookLayout.findViewById(R.id.user_image);
        contactInitialView = ((TextView) addressBookLayout.findViewById((R.id.user_image_text)));
        
        contactNameView =
                (TextView) addressBookLayout.findViewById(R.id.address_book_lc_name);
        
        // The name width is forced to WRAP_CONTENT whatever the layout XML says. The params exist
        // because the view was inflated into this parent.
        ViewGroup.LayoutParams lp = contactNameView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        contactNameView.setLayoutParams(lp);
        
        contactBgView = (RelativeLayout) addressBookLayout.findViewById(R.id.user_image_rl);
        
    }
    
    /**
     * Fills name, initial, ring and image from one contact. abModel and its contact name must not
     * be null, because length() and toUpperCase() are called unguarded.
     */
    public void setContact(AddressBookModel abModel)
    {
        setContactName(abModel.getContactName());
        // The initial is the uppercased first character. Empty names and non-letters, such as "9
        // lives", fall back to '#'. "alpha" gives 'A'.
        char alphabhet = '#';
        if (abModel.getContactName().length() > 0)
            alphabhet = abModel.getContactName().toUpperCase().charAt(0);
        
        if (!Character.isLetter(alphabhet))
            alphabhet = '#';
        
        getContactInitialView().setText(String.valueOf(alphabhet));
        // The ring drawable differs for app users and other contacts.
        if (abModel.isVelsaTiaUser())
        {
            contactBgView.setBackgroundResource(R.drawable.ring_sc_user);
        }
        else
        {
            contactBgView.setBackgroundResource(R.drawable.ring_non_sc_user);
        }
        
        // The task gets both the image view and the initial view, plus the application instance
        // rather than this view's context. The argument order mobile, name, lookup is what it
        // receives.
        new Utils.GetContactImageTask(getContactImageView(), getContactInitialView(), BaseApplication.getInstance()).start(new String[]
        { abModel.getMobile(), abModel.getContactName(), abModel.getLookup() }, false);
    }
    
    /**
     * Set contact name.
     * 
     * @param text
     */
    public void setContactName(String text)
    {
        contactNameView.setText(text);
    }
    
    /**
     * Get contact Image view background.
     * 
     * @return
     */
    public RelativeLayout getContactBgView()
    {
        return contactBgView;
    }
    
    /**
     * Get contact Image view.
     * 
     * @return
     */
    public ImageView getContactImageView()
    {
        return contactImageView;
    }
    
    /**
     * Get Contact initial of name.
     * 
     * @return
     */
    public TextView getContactInitialView()
    {
        return contactInitialView;
    }
    
    /**
     * Get contact name.
     * 
     * @return
     */
    public TextView getContactName()
    {
        // Returns the name TextView, not the name string.
        return contactNameView;
    }
    
}
