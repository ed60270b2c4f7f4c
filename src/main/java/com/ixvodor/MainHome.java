/*
 * Builds the home screen fragment. It binds views, then fills a banner slider, a two-column grid
 * of the ten newest products and a horizontal strip of the five latest promoted products. Each
 * list is read live from a Firestore path rooted at the session's country. What a row shows
 * (commission, promo price or plain price) and which side entries appear depend on
 * Session.personnel's role and affiliation code, which are read again at every bind. Click
 * handlers open other screens, a paged search dialog, a country picker that saves the choice and
 * restarts the main menu, and a chat link. Adapters are started as soon as they are built and kept
 * in fields so that onDestroyView can stop them.
 */
package com.ixvodor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentTransaction;
import androidx.paging.PagedList;

import com.bumptech.glide.Glide;
import common.helpers.Helpers;
import com.google.android.gms.tasks.Task;

import com.ixvodor.adapter.SliderAdapter;
import com.ixvodor.holder.ImageViewHolder;
import com.ixvodor.holder.PromoViewHolder;
import com.ixvodor.model.Produit;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.firebase.ui.firestore.paging.FirestorePagingAdapter;
import com.firebase.ui.firestore.paging.FirestorePagingOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.smarteist.autoimageslider.IndicatorAnimations;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import androidx.fragment.app.Fragment;
import com.google.android.gms.tasks.OnCompleteListener;

/**
 * Views, Firebase handles and dialogs are held in fields because the click lambdas and adapters
 * created during onCreateView keep using them long after it returns.
 */
public class MainHome extends Fragment {

    /**
     * searchRecycler is set only when showSearchDialog builds its dialog, so searchProducts can
     * only run after that dialog exists.
     */
    private RecyclerView produitRecycler,promoRecycler,searchRecycler;
    /**
     * bindViews makes one pair of these visible according to role: 1 and 2 for most users, 3 and 4
     * for the "Commercial" role.
     */
    private LinearLayout sideLayout1,sideLayout2,sideLayout3,sideLayout4;
    private ImageView accountIcon ,bannerImage;
    private TextView accountText;

    /**
     * The dial code for the session's country, put in front of a fixed per-country number by the
     * contact handler.
     */
    private String whatsappNumber;
    /**
     * Shared by the search and the affiliate count lookup. Each new progress dialog overwrites
     * this reference, so a callback dismisses whichever dialog was created last.
     */
    private AlertDialog loadingDialog;
    /**
     * The latest inflated search dialog view. waitForQuery shows its empty-state image and the
     * search adapter's bind hides it again.
     */
    private View searchView;
    private FirebaseAuth firebaseAuth ;
    private FirebaseFirestore firestore;
    private SliderView viewPager;
    private BottomNavigationView bottomNavigation;
    /**
     * Set by a country card right before savePaysAndRestart reads it, so it only needs to live
     * between those two calls.
     */
    private String new_pays;
    // The live adapters, stopped when a new search replaces the search one and when the view is destroyed.
    private FirestoreRecyclerAdapter<Produit, PromoViewHolder> productAdapter;
    private FirestoreRecyclerAdapter<Produit, ImageViewHolder> promoAdapter;
    /**
     * Stays null until the first search, then is replaced by each new search.
     */
    private FirestorePagingAdapter<Produit, PromoViewHolder> searchAdapter;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: bindViews must run first, because setupSlider, the two loaders and
        // setClickListeners all use the views, Firebase handles and session-derived values it
        // stores in fields.
        View view = inflater.inflate(R.layout.main_home, container, false);

        bindViews    (view);
        // Sets the country flag on the banner image, which setClickListeners later makes open the
        // country picker.
        AppUtils     . setCountryFlag(bannerImage);
        setupSlider  (  );
        loadProducts (  );
        loadPromos   (  );
        setClickListeners(view);

        return view;
    }

    private void bindViews(View view) {
        // Casts are kept as written; a wrong view type in the layout would fail here with a
        // ClassCastException.
        viewPager       = (SliderView)        view.findViewById(R.id.image_slider);
        produitRecycler = (RecyclerView)      view.findViewById(R.id.recycler_produit);
        promoRecycler   = (RecyclerView)      view.findViewById(R.id.recycler_promo);
        bannerImage     = (ImageView)         view.findViewById(R.id.iv_image);
        // The bottom navigation is looked up through getActivity() rather than in this view, so it must
        // already be attached when this runs.
        bottomNavigation= (BottomNavigationView) getActivity().findViewById(R.id.bottom_navigation);

        sideLayout1  = (LinearLayout) view.findViewById(R.id.llay_side1);
        sideLayout2  = (LinearLayout) view.findViewById(R.id.llay_side2);
        sideLayout3  = (LinearLayout) view.findViewById(R.id.llay_side3);
        sideLayout4  = (LinearLayout) view.findViewById(R.id.llay_side4);
        accountIcon  = (ImageView)    view.findViewById(R.id.iv_compte);
        accountText  = (TextView)     view.findViewById(R.id.tv_compte);

        // Both handles are obtained here, before any query or auth check runs in the loaders or
        // click handlers.
        firebaseAuth = FirebaseAuth.getInstance();
        firestore    =  FirebaseFirestore  . getInstance   () ;

        // Session.personnel must already be loaded when the view is created, since getPays() is
        // used here and in every query without a null check.
        whatsappNumber= AppUtils . countryDialCode( Session.personnel.getPays()) ;

        // The equals test is exact and case-sensitive. A null role or any other value takes the
        // else branch and shows side entries 1 and 2 with the account item unchanged.
        if (Session.personnel.getRole()!=null && Session.personnel.getRole().equals("Commercial")){
            sideLayout3.setVisibility(View.VISIBLE);
            sideLayout4.setVisibility(View.VISIBLE);
            accountText.setText("Semaine");
            accountIcon.setImageResource(R.drawable.menu_icon5_2);
        }
        else{
            sideLayout1.setVisibility(View.VISIBLE);
            sideLayout2.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shown to a signed-out user who taps the affiliate icon. Its connection link hands the main
     * frame over to the sign-in fragment.
     */
    private void showAffiliateInstructions() {

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_affiliate_instruction, null);

        builder.setView(layout);
        final androidx.appcompat.app.AlertDialog dialog =builder.create();

        View backBtn                    =    (layout.findViewById(R.id.iv_close));
        View connection                 =    (layout.findViewById(R.id.tv_connection));

        backBtn.  setOnClickListener(v -> dialog.dismiss() );
        connection.setOnClickListener(v -> {
             dialog.dismiss();
            // Item index 3 of the bottom navigation is checked before the swap, so the menu
            // matches the fragment that replaces this one. The menu must have at least four items.
            bottomNavigation.getMenu().getItem(3).setChecked(true);
            Fragment fragment = new ConnectionFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_main_menu, fragment);
            transaction.commit();
        } );

        // Outside taps are ignored, so only the close icon or the connection link ends the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * A plain message dialog used by the side entries that have no screen yet. Ok only dismisses
     * it.
     */
    private void showComingSoon() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setMessage("Cette fonctionnalité sera disponible dans les prochaines mise à jour");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Each country card stores a fixed key in new_pays and calls savePaysAndRestart. These seven
     * keys are the same strings the contact handler compares against getPays().
     */
    private void showCountrySelect(){

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pays_select, null);

        final CardView cv_togo          =    (layout.findViewById(R.id.cv_togo));
        final CardView cv_benin         =    (layout.findViewById(R.id.cv_benin));
        final CardView cv_ivoire        =    (layout.findViewById(R.id.cv_ivoire));

        builder.setView(layout);
        final androidx.appcompat.app.AlertDialog dialog =builder.create();

        // The dialog is dismissed before the restart so it does not stay attached to the activity
        // that savePaysAndRestart finishes.
        cv_togo.    setOnClickListener(v -> {
            dialog.dismiss();
            new_pays = "Togo";
            savePaysAndRestart();
        });
        cv_benin.    setOnClickListener(v -> {
            dialog.dismiss();
            new_pays = "Benin";
            savePaysAndRestart();
        });
        cv_ivoire. setOnClickListener(v -> {
            dialog.dismiss();
            new_pays = "CoteDivoire";
            savePaysAndRestart();
        });
        (layout.findViewById(R.id.cv_burkina)).    setOnClickListener(v -> {
            dialog.dismiss();
            new_pays = "BurkinaFaso";
            savePaysAndRestart();
        });
        (layout.findViewById(R.id.cv_senegal)).    setOnClickListener(v -> {
            dialog.dismiss();
            new_pays = "Senegal";
            savePaysAndRestart();
        });

        (layout.findViewById(R.id.cv_mali)).    setOnClickListener(v -> {
            dialog.dismiss();
            new_pays = "Mali";
            savePaysAndRestart();
        });

        (layout.findViewById(R.id.cv_niger)).    setOnClickListener(v -> {
            dialog.dismiss();
            new_pays = "Niger";
            savePaysAndRestart();
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Saves the country and rebuilds the home screen under it. The order is needed: write the
     * preference, reload the session from preferences, then start MainMenu and finish this
     * activity. A new home fragment then queries the new country's collection.
     */
    private void savePaysAndRestart() {
        SharedPreferences sharedPref ;
        sharedPref =getActivity().getSharedPreferences("online_data", Context.MODE_PRIVATE  );
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString( "pays"  , new_pays    );
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the reload on the next line already sees the new country.
        editor.apply();
        AppUtils.loadPersonnelFromPrefs(getContext());
        Intent home = new Intent( getContext() ,  MainMenu.class);
        startActivity(home);
        getActivity().finish();

    }

    private void   showSearchDialog() {
        // Each call inflates a fresh dialog view and replaces searchView and searchRecycler, so
        // later search results bind into the dialog opened most recently.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(),
                R.style.AppTheme_NoActionBar);

        searchView = getActivity().getLayoutInflater().inflate(R.layout.dialog_search, null);
        builder.setView(searchView);
        final androidx.appcompat.app.AlertDialog dialog =builder.create();

        searchRecycler         =    (searchView.findViewById(R.id.recycler_search));
        final EditText   et_search         =    (searchView.findViewById(R.id.et_search));

        (searchView.findViewById(R.id.iv_backButton)).
                setOnClickListener(view -> dialog.dismiss() );

        (searchView.findViewById(R.id.iv_search)).
                setOnClickListener(view -> {
                    String search = et_search.getText().toString();
                    // Empty input does nothing. The text is not trimmed, so a string of spaces is
                    // still searched after lowercasing.
                    if (!TextUtils.isEmpty(search)) {
                        // This dialog is dismissed only by waitForQuery's success or failure
                        // callback, not by the paging adapter.
                        loadingDialog = Helpers.messages.createProgressDialog(getContext(), "Chargement");
                        loadingDialog.show();
                        searchProducts(search);
                    }
                } );

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    // Shows the empty-state image when the search has no result, then closes the loading dialog
    private void waitForQuery(Query query) {
        // Runs one separate get() of the same query, apart from the adapter's page loads. An empty
        // result shows the empty image; a non-empty one leaves it alone, because the adapter's
        // bind hides it. A failure closes the dialog and shows the error message in a toast.
        query.get().addOnSuccessListener(snapshot -> {
            if (snapshot.isEmpty()) {
                searchView.findViewById(R.id.iv_empty).setVisibility(View.VISIBLE);
            }
            loadingDialog.dismiss();
        }).addOnFailureListener(e -> {
            loadingDialog.dismiss();
            Toast.makeText(getContext(), "Erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        });
    }
    private void loadProducts() {
        // Reads <country>/Produit/Collection ordered by timestamp, newest first, capped at ten.
        // The adapter keeps listening, so the grid follows changes live.
        Query  query = firestore.collection(Session.personnel.getPays()).
                document("Produit").collection("Collection").
                orderBy("timestamp",  Query.Direction.DESCENDING).
                limit(10);
        FirestoreRecyclerOptions.Builder<Produit> builder = new FirestoreRecyclerOptions.Builder<> ();

        FirestoreRecyclerOptions< Produit> options =
                builder.setQuery(query, Produit.class).build();
        FirestoreRecyclerAdapter<Produit, PromoViewHolder> adapter = new FirestoreRecyclerAdapter<Produit, PromoViewHolder>(options) {
            @Override
            protected void onBindViewHolder(PromoViewHolder holder, int position, Produit produit) {
                // Each row takes one of three displays, and the first match wins. The "Commercial"
                // role sees the commission and the commercial price. Otherwise a non-null
                // affiliation code sees the affiliate commission and the regular price. Everyone
                // else gets the shopper view.
                if (Session.personnel.getRole()!=null && Session.personnel.getRole().equals("Commercial")){
                    holder.text3.setVisibility(View.VISIBLE);
                    // The commission and price fields must not be null here.
                    holder.text3.setText("Commission: "+ Helpers.tools.formatPrice(produit.getCommission()));
                    holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    holder.text3.setPadding(10,5,5,5);
                    holder.text2.setText( Helpers.tools.formatPrice(produit.getPrixCom()));

                }
                else if (Session.personnel.getAffiliationCode()!=null) {
                    holder.text3.setVisibility(View.VISIBLE);
                    holder.text3.setText("Commission: " + Helpers.tools.formatPrice(produit.getCommissionAffilier()));
                    holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    holder.text3.setPadding(10,5,5,5);
                    holder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));

                }
                else {
                    // A null or zero promo count hides the badge and old price. For example, a
                    // promoCount of 15 shows "15%" and strikes through the old price next to the
                    // current one.
                    if (produit.getPromoCount()!=null && produit.getPromoCount() != 0) {
                        holder.promoIconLayout.setVisibility(View.VISIBLE);
                        holder.promoCountText.setText( produit.getPromoCount()+"%");
                        holder.text3.setVisibility(View.VISIBLE);
                        holder.text3.setText( Helpers.tools.formatPrice(produit.getOldPrix()));
                        // The strike flag is OR-ed in so the text view's other paint flags stay
                        // set.
                        holder.text3.setPaintFlags( holder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    }else {
                        // Both views are hidden explicitly because holders are recycled; a row
                        // that earlier showed a promo would otherwise keep the badge.
                        holder.promoIconLayout.setVisibility(View.GONE);
                        holder.text3.setVisibility(View.GONE);
                    }
                    holder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));

                }

                // Uses the fragment's context, so Glide ties the image loads to this fragment.
                Glide.with(MainHome.this.getContext()).load(produit.getThumb()).into(holder.imageView);
                holder.text1 .setText    (produit.getNom());

                holder.clickLayout.setOnClickListener(v -> {
                    Intent detail = new Intent( MainHome.this.getContext() ,  MainProduitDetail.class);
                    // putExtra with an object compiles only if Produit is Serializable or
                    // Parcelable; the detail screen receives it under the key "produit".
                    detail.putExtra("produit", produit );
                    MainHome.this.startActivity(detail);
                } );
            }
            @Override
            public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(MainHome.this.getContext()).inflate(R.layout.ligne_produit, parent, false);
                return new PromoViewHolder(view);
            }
        };
        produitRecycler.setHasFixedSize(false);
        // Two columns, filled row by row in query order.
        produitRecycler.setLayoutManager(new GridLayoutManager(getContext(),2));

        adapter.notifyDataSetChanged();
        produitRecycler.setAdapter(adapter);
        // Listening starts after the adapter is attached. The adapter is stored so onDestroyView
        // can stop it.
        adapter.startListening();
        productAdapter = adapter;
    }

    private void loadPromos() {

        // Up to five products with promo == true, newest promoTime first. Firestore needs a
        // composite index for an equality filter combined with an orderBy on a different field.
        Query  query = firestore.collection(Session.personnel.getPays())
                .document("Produit").
                        collection("Collection").whereEqualTo("promo",  Boolean.TRUE).
                orderBy("promoTime",  Query.Direction.DESCENDING).limit(5);
        FirestoreRecyclerOptions.Builder< Produit> builder = new FirestoreRecyclerOptions.Builder< > ();

        FirestoreRecyclerOptions<Produit> options =
                builder.setQuery(query, Produit.class).build();


        FirestoreRecyclerAdapter<Produit, ImageViewHolder> adapter = new FirestoreRecyclerAdapter<Produit, ImageViewHolder>(options) {
            @Override
            protected void onBindViewHolder(ImageViewHolder holder, int position, Produit produit) {
                Glide.with(MainHome.this.getContext()).load(produit.getThumb()).into(holder.imageView);
                holder.text1 .setText       ( produit.getNom());

                // Unlike the grid, this strip shows getCommission for both the commercial and the
                // affiliated user, and the regular price for everyone else.
                if ((Session.personnel.getRole()!=null && Session.personnel.getRole().equals("Commercial")) || Session.personnel.getAffiliationCode()!=null ){
                   holder.text2.setText(  Helpers.tools.formatPrice(produit.getCommission()));
                }
                else {
                    holder.text2.setText(  Helpers.tools.formatPrice(produit.getPrix()));
                }
 
                holder.cardClick.setOnClickListener(v -> {
                    Intent detail = new Intent( MainHome.this.getContext() ,  MainProduitDetail.class);
                    detail.putExtra("produit", produit );
                    MainHome.this.startActivity(detail);
                } );

            }

            @Override   public  ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(MainHome.this.getContext()).inflate(R.layout.ligne_produit_promo, parent, false);
                return new ImageViewHolder(view);
            }
        };
        // The strip scrolls horizontally in query order.
        promoRecycler.setHasFixedSize(true);
        promoRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        promoRecycler.setAdapter(adapter);
        adapter.startListening();
        promoAdapter = adapter;
    }

    private void setClickListeners(View  view ) {
        (view.findViewById(R.id.iv_affiliate)).setOnClickListener(view1 -> {
            // The affiliate icon leads to one of three outcomes. A signed-in user with a code gets
            // a sheet showing the code. A signed-in user without one opens MainAffiliation. A
            // signed-out user gets the instructions dialog.
            if (firebaseAuth.getCurrentUser() != null) {
                if (Session.personnel.getAffiliationCode() !=null  ){
                    showAffiliateSheet( R.drawable.image_afiliation,"Votre code d'affiliation" , Session.personnel.getAffiliationCode()) ;
                }
                else {
                    startActivity(new Intent(getContext(), MainAffiliation.class));
                }
            } else {
                showAffiliateInstructions();
            }
        });

        (view.findViewById(R.id.iv_contact)).setOnClickListener(view1 -> {
            // A commercial user messages the recruiter's phone exactly as stored. Everyone else
            // reaches a fixed number for their country, prefixed with whatsappNumber. A country
            // outside these seven does nothing.
            if (Session.personnel.getRole()!=null && Session.personnel.getRole().equals("Commercial")){
                openWhatsApp(Session.personnel.getPhoneRecruteur());
            }
            else {
                if (Session.personnel.getPays().equals("Togo")) {
                    // For "Togo" the phone parameter becomes whatsappNumber followed directly by
                    // "90000001", with no separator.
                    openWhatsAppWithPrefix(whatsappNumber, "90000001");
                } else if (Session.personnel.getPays().equals("Benin")) {
                    openWhatsAppWithPrefix(whatsappNumber, "90000002");
                } else if (Session.personnel.getPays().equals("CoteDivoire")) {
                    openWhatsAppWithPrefix(whatsappNumber, "90000003");
                } else if (Session.personnel.getPays().equals("Mali")) {
                    openWhatsAppWithPrefix(whatsappNumber, "90000004");
                } else if (Session.personnel.getPays().equals("Senegal")) {
                    openWhatsAppWithPrefix(whatsappNumber, "900000005");
                } else if (Session.personnel.getPays().equals("BurkinaFaso")) {
                    openWhatsAppWithPrefix(whatsappNumber, "90000006");
                } else if (Session.personnel.getPays().equals("Niger")) {
                    openWhatsAppWithPrefix(whatsappNumber, "90000007");
                }
            }
        });

        // Side entries 3 and 4 are shown only to the commercial role and lead to the coming-soon
        // message.
        sideLayout3. setOnClickListener(v -> showComingSoon() );
        sideLayout4. setOnClickListener(v -> showComingSoon() );

        (view.findViewById(R.id.llay_categorie)).setOnClickListener(view1 -> startActivity(new Intent(getContext(), MainCategorie.class)));
        (view.findViewById(R.id.iv_image)).     setOnClickListener(view1 -> showCountrySelect());
        (view.findViewById(R.id.llay_side1)).   setOnClickListener(view1 -> showComingSoon());
        (view.findViewById(R.id.llay_side2)).   setOnClickListener(view1 -> startActivity(new Intent(getContext(), MainSemaine.class)));
        (view.findViewById(R.id.llay_historique)).setOnClickListener(view1 -> startActivity(new Intent(getContext(), MainFlash.class)));
        (view.findViewById(R.id.llay_produit)). setOnClickListener(view1 ->Helpers.tools.openActivity(getContext(),MainPromo.class));
        (view.findViewById(R.id.llay_commande)).setOnClickListener(view1 -> Helpers.tools.openActivity(getContext(),MainPanier.class));

        (view.findViewById(R.id.llay_compte)).setOnClickListener(view1 -> {
            // The item is checked before branching, so even the commercial path, which starts
            // MainSemaine and returns early, leaves item 3 checked.
            bottomNavigation.getMenu().getItem(3).setChecked(true);
            Fragment fragment ;
            if (firebaseAuth.getCurrentUser() != null ) {
                // Like the other role tests, a user without a role takes the default path.
                if (Session.personnel.getRole()!=null && Session.personnel.getRole().equals("Commercial")){
                    startActivity(new Intent(getContext(), MainSemaine.class));
                    return;
                }
                else {
                    fragment  = new AccountProfileFragment();
                }
            }
            else {
                // A signed-out user is sent to the sign-in fragment whatever the role is.
                fragment  = new ConnectionFragment();
            }
            // Replaces whatever fragment fills the main frame, which ends this fragment's view and
            // triggers onDestroyView.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_main_menu, fragment);
            transaction.commit();
        });

        (view.findViewById(R.id.cv_search)).setOnClickListener(view1 -> showSearchDialog());
    }

    private void setupSlider  (  ) {
        // Pages come from SliderAdapter. The slider auto-cycles every 10 seconds with a fade, and
        // its page indicator is hidden.
        viewPager.setSliderAdapter(new SliderAdapter(getContext() ));
        viewPager.startAutoCycle();
        viewPager.setScrollTimeInSec(10); //set scroll delay in seconds
        viewPager.setIndicatorAnimationDuration(800);
        viewPager.setIndicatorAnimation(IndicatorAnimations.NONE);
        viewPager.setSliderTransformAnimation(SliderAnimations.FADETRANSFORMATION);
        viewPager.setIndicatorVisibility(false);
    }

    /**
     * Builds a chat link by concatenating dial and number directly, so the dial code must already
     * be in the form the link expects. The message is a single space: URLEncoder turns " " into
     * "+". The chooser lets the user pick which app opens the link.
     */
    private void openWhatsAppWithPrefix(String dial  , String number ) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The try exists because URLEncoder.encode(String, String) declares the checked
        // UnsupportedEncodingException.
        try {
            String url =
                     "https://api.whatsapp.com/send?phone="+ dial  + number +"&text=" +
                              URLEncoder.encode( " ", "UTF-8");
            i.setData(Uri.parse( url  ));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(i, "Contactez nous via:"));
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(getContext(),
                    "L'application whatsapp est introuvable...",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as openWhatsAppWithPrefix, except the number is used verbatim, with no dial code added.
     */
    private void openWhatsApp( String number   ) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        try {
            String url =
                    "https://api.whatsapp.com/send?phone="+  number  +"&text=" +
                            URLEncoder.encode( " ", "UTF-8");
            i.setData(Uri.parse( url  ));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(i, "Contactez nous via:"));
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(getContext(),
                    "L'application whatsapp est introuvable...",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void searchProducts(String word    ) {
        // array-contains matches a whole element of nom_search, not a substring. For example,
        // "Savon" is searched as "savon" and matches only documents whose array holds exactly
        // "savon".
        Query  query = firestore.collection(Session.personnel.getPays())
                .document("Produit").collection("Collection").whereArrayContains("nom_search",   word.toLowerCase() );
        // Started before the adapter is built. It alone handles the loading dialog and the
        // empty-state image.
        waitForQuery(query);
        PagedList.Config.Builder configBuilder = new PagedList.Config.Builder();
        // Pages of 20, with placeholders, so the list can reserve room for rows that are not
        // loaded yet.
        configBuilder.setInitialLoadSizeHint(20);
        configBuilder.setPageSize(20);
        configBuilder.setEnablePlaceholders(true);

        PagedList.Config config = configBuilder.build();

        FirestorePagingOptions.Builder<Produit> builder = new FirestorePagingOptions.Builder<> ();

        FirestorePagingOptions<Produit> options = builder.setQuery(query, config,   Produit.class).build();

        final FirestorePagingAdapter<Produit, PromoViewHolder> adapter = new FirestorePagingAdapter<Produit, PromoViewHolder>(options) {
            @Override   protected void onBindViewHolder(PromoViewHolder holder, int position, final Produit produit) {

                if (Session.personnel.getRole()!=null && Session.personnel.getRole().equals("Commercial")){
                    holder.text3.setVisibility(View.VISIBLE);
                    holder.text3.setText("Commission: "+ Helpers.tools.formatPrice(produit.getCommission()));
                    holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    holder.text3.setPadding(10,5,5,5);
                    holder.text2.setText( Helpers.tools.formatPrice(produit.getPrixCom()));

                }
                else if (Session.personnel.getAffiliationCode()!=null) {
                    holder.text3.setVisibility(View.VISIBLE);
                    holder.text3.setText("Commission: " + Helpers.tools.formatPrice(produit.getCommissionAffilier()));
                    holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    holder.text3.setPadding(10,5,5,5);
                    holder.text2.setText(  Helpers.tools.formatPrice(produit.getPrix()));

                }
                else {
                    if (produit.getPromoCount()!=null && produit.getPromoCount() != 0) {
                        holder.promoIconLayout.setVisibility(View.VISIBLE);
                        holder.promoCountText.setText( produit.getPromoCount()+"%");
                        holder.text3.setVisibility(View.VISIBLE);
                        holder.text3.setText( Helpers.tools.formatPrice(produit.getOldPrix()));
                        holder.text3.setPaintFlags( holder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    }else {
                        holder.promoIconLayout.setVisibility(View.GONE);
                        holder.text3.setVisibility(View.GONE);
                    }
                    holder.text2.setText( Helpers.tools.formatPrice(produit.getPrix()));
                }

 
                Glide.with(MainHome.this.getContext()).load(produit.getThumb()).into(holder.imageView);
                holder.text1 .setText    (produit.getNom());

                holder.clickLayout.setOnClickListener(v -> {
                    Intent detail = new Intent( MainHome.this.getContext() ,  MainProduitDetail.class);
                    detail.putExtra("produit", produit );
                    MainHome.this.startActivity(detail);
                } );

                // Any bound row hides the empty image, clearing what an earlier empty search left
                // visible in the same dialog.
                searchView.findViewById(R.id.iv_empty).setVisibility(View.GONE);
            }
            @Override public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(MainHome.this.getContext()).inflate(R.layout.ligne_produit, parent, false);
                return new PromoViewHolder(view);
            }
        };

        searchRecycler.setHasFixedSize(false);
        searchRecycler.setLayoutManager(new GridLayoutManager(getContext(),2));

        searchRecycler.setAdapter(adapter);
        // The old adapter is stopped only after the new one is attached, and the field then tracks
        // the new one for onDestroyView.
        if (searchAdapter != null) {
            searchAdapter.stopListening();
        }
        searchAdapter = adapter;
        adapter.startListening();
    }

    @Override
    public void onDestroyView() {
        // The product and promo adapters are always set in onCreateView, so they are stopped
        // without a null check. The search adapter exists only after a search has run.
        productAdapter.stopListening();
        promoAdapter.stopListening();
        if (searchAdapter != null) {
            searchAdapter.stopListening();
        }
        super.onDestroyView();
    }

    /**
     * Only reached from the branch where firebaseAuth.getCurrentUser() was non-null, which the count lookup
     * below relies on.
     */
    private void showAffiliateSheet(int icon  , String texte1 , String texte2  ) {

        // The sheet shows texte1 as the heading, texte2 (here the affiliation code) beneath it,
        // and the given icon.
        final BottomSheetDialog sheet = new BottomSheetDialog( getContext(),
                R.style.BottomSheetDialogTheme);
        sheet.setContentView(R.layout.sheet_affiliate_detail);

        TextView tv_text1        = (sheet.findViewById(R.id.tv_text1));
        TextView tv_text2        = (sheet.findViewById(R.id.tv_text2));
        ImageView iv_image       = (sheet.findViewById(R.id.iv_image));
        ImageView iv_total       = (sheet.findViewById(R.id.iv_total));

        // The total icon is made visible for this sheet. Tapping it reads the document at
        // <country>/UserAffiliationCount/Collection/<uid>.
        iv_total.setVisibility(View.VISIBLE);
        iv_total.setOnClickListener(view -> {
            loadingDialog = Helpers.messages.createProgressDialog( getContext() ,  "Veuillez patientez...");
            loadingDialog.show();

            firestore      . collection  (Session.personnel.getPays() )
                    . document(  "UserAffiliationCount" )
                    . collection(  "Collection" )
                    . document(  firebaseAuth .  getCurrentUser(). getUid () )
                    . get () . addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override   public void onComplete(Task<DocumentSnapshot> task) {
                    // On success the sheet and progress dialog close and the total is shown. If
                    // the field is absent, getLong returns null and string concatenation prints it
                    // as "null".
                    if (task . isSuccessful()) { sheet.dismiss();
                        loadingDialog.dismiss();
                        Long total = task.getResult(). getLong("total" );
                        Helpers.messages.showMessageAt( getContext() ,   Helpers.messages.getRootView(getActivity()),
                                "Total de client affilier: "+ total );
                    }
                    else { 
                        
                        // On failure only the progress dialog closes, and the sheet stays open so
                        // the user can try again.
                        loadingDialog.dismiss();
                        Toast.makeText(getContext(), "Erreur: "+ task . getException(). getMessage(), 
                        Toast . LENGTH_SHORT ). show ();
                    }
                    }
            });
        });

        tv_text1.setText   (texte1);
        tv_text2.setText   (texte2);
        iv_image.setImageResource(icon);

        (sheet.findViewById(R.id.iv_close)).setOnClickListener(view -> sheet.dismiss());
        sheet.show();
    }

}
