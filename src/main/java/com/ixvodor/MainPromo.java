/*
 * Shows the products flagged as promotions for the signed-in user's country in a two-column paged
 * grid, and offers a search dialog over the same product collection. onCreate restores the user
 * profile, then runs initViews, setupListeners and loadPromoProducts in that order, because the
 * query and the binding code read Session.personnel and the recycler set up there. Each list query
 * runs twice: once through a one-shot get() that only detects an empty result, and once through a
 * FirestorePagingAdapter that loads and binds pages. A search shows loadingDialog before calling
 * searchProducts, and handleSearchResult dismisses it when the one-shot get() finishes.
 */
package com.ixvodor;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.paging.PagedList;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.ixvodor.holder.PromoViewHolder;
import com.ixvodor.model.Produit;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.firebase.ui.firestore.paging.FirestorePagingAdapter;
import com.firebase.ui.firestore.paging.FirestorePagingOptions;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import common.helpers.Helpers;

public class MainPromo extends AppCompatActivity {

    /**
     * Assigned in initViews, so initViews must run before loadPromoProducts attaches the adapter
     * here.
     */
    private RecyclerView recyclerProduit;
    /**
     * Reassigned each time showSearchDialog inflates a new dialog, so searchProducts always fills
     * the list of the most recently opened dialog.
     */
    private RecyclerView recyclerSearch;
    private FirebaseFirestore firestore;
    /**
     * Typed as android.app.AlertDialog, not the androidx dialog used for search, so
     * Helpers.messages.createProgressDialog must keep returning that type.
     */
    private AlertDialog loadingDialog;
    /**
     * Replaced by every showSearchDialog call; handleSearchResult and the search binder use it to
     * toggle the iv_empty image of the current dialog.
     */
    private View searchDialogView;
    // The live adapters, stopped when a new search replaces the search one and when the screen is destroyed.
    private FirestorePagingAdapter<Produit, PromoViewHolder> productAdapter;
    private FirestorePagingAdapter<Produit, PromoViewHolder> searchAdapter;

    /**
     * Runs the query once outside the pager. When it returns no documents, the adapter binds
     * nothing and so never hides the bottom progress bar, so this hides it and shows a toast
     * instead. A non-empty result changes nothing here.
     */
    private void warnIfEmpty(Query query) {
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot documentSnapshots) {
                if (documentSnapshots.isEmpty()) {
                    findViewById(R.id.progress_bar_bottom).setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Aucun produit...", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs the search query once to drive the dialog state. An empty result shows the iv_empty
     * image, and loadingDialog is dismissed on both success and failure. A failure also shows the
     * exception message in a toast. loadingDialog must already be set, which the search button
     * does before calling searchProducts.
     */
    private void handleSearchResult(Query query) {
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot documentSnapshots) {
                if (documentSnapshots.isEmpty()) {
                    searchDialogView.findViewById(R.id.iv_empty).setVisibility(View.VISIBLE);
                }
                loadingDialog.dismiss();
            }
        }).addOnFailureListener(e -> {
            loadingDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The path is the collection named by the user's country, then the "Produit" document, then
     * its "Collection" subcollection. Only documents with promo2 == true are kept, newest
     * promoTime2 first.
     */
    private void loadPromoProducts() {
        Query baseQuery = firestore.collection(Session.personnel.getPays())
                .document("Produit").collection("Collection")
                .whereEqualTo("promo2", true)
                .orderBy("promoTime2", Query.Direction.DESCENDING);
        
        warnIfEmpty(baseQuery);

        // Loads 20 items at first and 20 per later page, with placeholders enabled, so the list
        // can reserve rows for items not yet loaded.
        PagedList.Config pagingConfig = new PagedList.Config.Builder()
                .setInitialLoadSizeHint(20)
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();

        FirestorePagingOptions<Produit> options = new FirestorePagingOptions.Builder<Produit>()
                .setQuery(baseQuery, pagingConfig, Produit.class)
                .build();

        FirestorePagingAdapter<Produit, PromoViewHolder> adapter = new FirestorePagingAdapter<Produit, PromoViewHolder>(options) {
            @Override
            protected void onBindViewHolder(PromoViewHolder viewholder, int position, Produit produit) {
                // The branches are checked in order, and the first match wins. A "Commercial" role
                // shows the commission in text3 and prixCom as the price. Otherwise, a non-null
                // affiliation code shows the commission with the normal prix. Otherwise, the promo
                // badge depends on promoCount.
                if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")) {
                    viewholder.text3.setVisibility(View.VISIBLE);
                    viewholder.text3.setText("Commission: " + Helpers.tools.formatPrice(produit.getCommission()));
                    viewholder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    viewholder.text3.setPadding(10, 5, 5, 5);
                    viewholder.text2.setText(Helpers.tools.formatPrice(produit.getPrixCom()));
                } else if (Session.personnel.getAffiliationCode() != null) {
                    viewholder.text3.setVisibility(View.VISIBLE);
                    viewholder.text3.setText("Commission: " + Helpers.tools.formatPrice(produit.getCommission()));
                    viewholder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    viewholder.text3.setPadding(10, 5, 5, 5);
                    viewholder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));
                } else if (produit.getPromoCount() == null || produit.getPromoCount() == 0) {
                    viewholder.promoIconLayout.setVisibility(View.GONE);
                    viewholder.text3.setVisibility(View.GONE);
                    viewholder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));
                } else {
                    // A discount: for example, a promoCount of 15 shows a "15%" badge, the
                    // struck-through oldPrix in text3 and prix as the current price.
                    viewholder.promoIconLayout.setVisibility(View.VISIBLE);
                    viewholder.promoCountText.setText(produit.getPromoCount() + "%");
                    viewholder.text3.setVisibility(View.VISIBLE);
                    viewholder.text3.setText(Helpers.tools.formatPrice(produit.getOldPrix()));
                    // Adds the strike-through bit with OR, so the other paint flags already on the
                    // view are kept.
                    viewholder.text3.setPaintFlags(viewholder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    viewholder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));
                }

                Glide.with(getApplicationContext()).load(produit.getThumb()).into(viewholder.imageView);
                viewholder.text1.setText(produit.getNom());

                // A listener is attached on every bind, so a recycled row opens the product it
                // currently shows. The whole Produit goes to MainProduitDetail as the "produit"
                // extra.
                viewholder.clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(), MainProduitDetail.class);
                        intent.putExtra("produit", produit);
                        startActivity(intent);
                    }
                });
                // Any bound item means data has arrived, so the bottom progress bar is hidden here
                // for the non-empty case. warnIfEmpty covers the empty case.
                findViewById(R.id.progress_bar_bottom).setVisibility(View.GONE);
            }

            @Override
            public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflated with attachToRoot false because the RecyclerView adds the row itself.
                View view = LayoutInflater.from(MainPromo.this).inflate(R.layout.ligne_produit, parent, false);
                return new PromoViewHolder(view);
            }
        };

        recyclerProduit.setHasFixedSize(false);
        // A two-column vertical staggered grid, so rows of different heights pack without gaps.
        recyclerProduit.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerProduit.setAdapter(adapter);
        // Loading starts only after startListening. The reference is kept so that onDestroy can
        // stop it.
        adapter.startListening();
        productAdapter = adapter;
    }

    /**
     * The text is lowercased and matched with whereArrayContains on nom_search. A product matches
     * only if its array holds that exact lowercased string: for example, "Riz" becomes "riz" and
     * must equal an element of nom_search. No promo filter or ordering is applied.
     */
    private void searchProducts(String query) {
        Query searchQuery = firestore.collection(Session.personnel.getPays())
                .document("Produit").collection("Collection")
                .whereArrayContains("nom_search", query.toLowerCase());
        
        handleSearchResult(searchQuery);

        PagedList.Config pagingConfig = new PagedList.Config.Builder()
                .setInitialLoadSizeHint(20)
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();

        FirestorePagingOptions<Produit> options = new FirestorePagingOptions.Builder<Produit>()
                .setQuery(searchQuery, pagingConfig, Produit.class)
                .build();

        FirestorePagingAdapter<Produit, PromoViewHolder> adapter = new FirestorePagingAdapter<Produit, PromoViewHolder>(options) {
            @Override
            protected void onBindViewHolder(PromoViewHolder viewholder, int position, Produit produit) {
                if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")) {
                    viewholder.text3.setVisibility(View.VISIBLE);
                    viewholder.text3.setText("Commission: " + Helpers.tools.formatPrice(produit.getCommission()));
                    viewholder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    viewholder.text3.setPadding(10, 5, 5, 5);
                    viewholder.text2.setText(Helpers.tools.formatPrice(produit.getPrixCom()));
                } else if (Session.personnel.getAffiliationCode() != null) {
                    viewholder.text3.setVisibility(View.VISIBLE);
                    viewholder.text3.setText("Commission: " + Helpers.tools.formatPrice(produit.getCommission()));
                    viewholder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    viewholder.text3.setPadding(10, 5, 5, 5);
                    viewholder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));
                } else if (produit.getPromoCount() == null || produit.getPromoCount() == 0) {
                    viewholder.promoIconLayout.setVisibility(View.GONE);
                    viewholder.text3.setVisibility(View.GONE);
                    viewholder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));
                } else {
                    viewholder.promoIconLayout.setVisibility(View.VISIBLE);
                    viewholder.promoCountText.setText(produit.getPromoCount() + "%");
                    viewholder.text3.setVisibility(View.VISIBLE);
                    viewholder.text3.setText(Helpers.tools.formatPrice(produit.getOldPrix()));
                    viewholder.text3.setPaintFlags(viewholder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    viewholder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));
                }

                Glide.with(getApplicationContext()).load(produit.getThumb()).into(viewholder.imageView);
                viewholder.text1.setText(produit.getNom());

                viewholder.clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(), MainProduitDetail.class);
                        intent.putExtra("produit", produit);
                        startActivity(intent);
                    }
                });
                // Hides the empty image as soon as any result binds. This undoes a VISIBLE state
                // left by an earlier empty search in the same dialog.
                searchDialogView.findViewById(R.id.iv_empty).setVisibility(View.GONE);
            }

            @Override
            public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(MainPromo.this).inflate(R.layout.ligne_produit, parent, false);
                return new PromoViewHolder(view);
            }
        };

        recyclerSearch.setHasFixedSize(false);
        // A uniform two-column grid, unlike the staggered layout of the main list.
        recyclerSearch.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerSearch.setAdapter(adapter);
        // The previous search adapter is stopped before the new one replaces it and starts.
        // Otherwise it would keep listening with no field referring to it.
        if (searchAdapter != null) {
            searchAdapter.stopListening();
        }
        searchAdapter = adapter;
        adapter.startListening();
    }

    private void initViews() {
        recyclerProduit = findViewById(R.id.recycler_produit);
        firestore = FirebaseFirestore.getInstance();
    }

    /**
     * Each call builds a new dialog, view and search recycler. The fields then point at the latest
     * dialog, and earlier ones are no longer referenced.
     */
    private void showSearchDialog() {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppTheme_NoActionBar);
        searchDialogView = getLayoutInflater().inflate(R.layout.dialog_search, null);
        dialogBuilder.setView(searchDialogView);
        androidx.appcompat.app.AlertDialog alertDialog = dialogBuilder.create();

        recyclerSearch = searchDialogView.findViewById(R.id.recycler_search);
        EditText etSearch = searchDialogView.findViewById(R.id.et_search);

        searchDialogView.findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        searchDialogView.findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = etSearch.getText().toString();
                // Empty input is ignored, so no dialog or query starts. Text of only spaces is not
                // empty and is searched as typed.
                if (!TextUtils.isEmpty(query)) {
                    // A new progress dialog is created for each search and stored before
                    // searchProducts runs. handleSearchResult then dismisses this one.
                    loadingDialog = Helpers.messages.createProgressDialog(MainPromo.this, "Chargement");
                    loadingDialog.show();
                    searchProducts(query);
                }
            }
        });

        // Touching outside does not close the dialog. The dialog's own iv_backButton is the way to
        // dismiss it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void setupListeners() {
        findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });

        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_promo);
        // Runs before any query or binder reads Session.personnel.
        AppUtils.loadPersonnelFromPrefs(this);

        initViews();
        setupListeners();
        loadPromoProducts();
    }

    @Override
    protected void onDestroy() {
        // productAdapter is set during onCreate. searchAdapter stays null if no search was run,
        // hence the check.
        productAdapter.stopListening();
        if (searchAdapter != null) {
            searchAdapter.stopListening();
        }
        super.onDestroy();
    }
}
