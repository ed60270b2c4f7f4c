/*
 * Shows flash-sale products from Firestore in a paged two-column staggered grid, and offers a
 * product search in a full-screen dialog. Both lists read <pays>/Produit/Collection through
 * FirestorePagingAdapter in pages of 20. Each pairs the paged load with a separate one-shot get()
 * of the same query whose only job is to react to an empty result. Rows show prices according to
 * the session: role Commercial first, then anyone with an affiliation code, then everyone else
 * with promotion details. Tapping a row opens MainProduitDetail with the product, and onDestroy
 * stops the live adapters.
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
import android.widget.TextView;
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
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import common.helpers.Helpers;
import com.firebase.ui.firestore.paging.FirestorePagingOptions;

public class MainFlash extends AppCompatActivity {

    /**
     * searchRecycler belongs to the latest search dialog and stays null until one opens.
     */
    private RecyclerView productRecycler, searchRecycler;
    private FirebaseFirestore firestore;
    /**
     * Root view of the latest search dialog, used to show or hide its empty image.
     */
    private View searchView;
    /**
     * Progress dialog of the latest search, dismissed by onSearchLoaded.
     */
    private AlertDialog loadingDialog;
    // The live adapters, stopped when a new search replaces the search one and when the screen is destroyed.
    private FirestorePagingAdapter<Produit, PromoViewHolder> productAdapter;
    private FirestorePagingAdapter<Produit, PromoViewHolder> searchAdapter;

    /**
     * Runs the query once more only to detect zero results, then hides the bottom spinner and
     * shows a toast. When there are results, the first row bind hides the spinner instead. Read
     * failures are not handled here.
     */
    private void notifyIfEmpty(Query query) {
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
     * One-shot read of the search query that shows the empty image when nothing matches. It
     * dismisses loadingDialog on both success and failure, so the dialog created by the search
     * click must exist before this runs.
     */
    private void onSearchLoaded(Query query) {
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot documentSnapshots) {
                if (documentSnapshots.isEmpty()) {
                    searchView.findViewById(R.id.iv_empty).setVisibility(View.VISIBLE);
                }
                loadingDialog.dismiss();
            }
        }).addOnFailureListener(e -> {
            loadingDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        });
    }

    private void loadFlashProducts() {
        // Selects products with flash true, newest promoTime4 first; Firestore's orderBy leaves
        // out documents that lack promoTime4.
        Query query = firestore.collection(Session.personnel.getPays())
                .document("Produit")
                .collection("Collection")
                .whereEqualTo("flash", true)
                .orderBy("promoTime4", Query.Direction.DESCENDING);

        notifyIfEmpty(query);

        // Loads 20 documents first, then 20 more per page as the user scrolls.
        PagedList.Config config = new PagedList.Config.Builder().setInitialLoadSizeHint(20).setPageSize(20).setEnablePlaceholders(true).build();
        FirestorePagingOptions.Builder<Produit> optionsBuilder = new FirestorePagingOptions.Builder<Produit>();
        optionsBuilder.setQuery(query, config, Produit.class);
        FirestorePagingOptions<Produit> options = optionsBuilder.build();

        // Same binding as in searchProducts; the two adapters differ only in what they hide when a
        // row binds.
        FirestorePagingAdapter<Produit, PromoViewHolder> adapter = new FirestorePagingAdapter<Produit, PromoViewHolder>(options) {
            @Override
            protected void onBindViewHolder(PromoViewHolder holder, int position, Produit produit) {
                // Checked first, so a Commercial who also has an affiliation code takes this
                // branch: commission badge plus the prixCom price.
                if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")) {
                    holder.text3.setVisibility(View.VISIBLE);
                    holder.text3.setText("Commission: " + Helpers.tools.formatPrice(produit.getCommission()));
                    holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    holder.text3.setPadding(10, 5, 5, 5);
                    holder.text2.setText(Helpers.tools.formatPrice(produit.getPrixCom()));
                } else if (Session.personnel.getAffiliationCode() != null) {
                    holder.text3.setVisibility(View.VISIBLE);
                    holder.text3.setText("Commission: " + Helpers.tools.formatPrice(produit.getCommission()));
                    holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    holder.text3.setPadding(10, 5, 5, 5);
                    holder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));
                } else {
                    // Other users see the promo badge and the struck-through old price only when
                    // promoCount is set and non-zero, e.g. 20 shows "20%" above getOldPrix crossed
                    // out. Otherwise both are hidden.
                    if (produit.getPromoCount() != null && produit.getPromoCount() != 0) {
                        holder.promoIconLayout.setVisibility(View.VISIBLE);
                        holder.promoCountText.setText(produit.getPromoCount() + "%");
                        holder.text3.setVisibility(View.VISIBLE);
                        holder.text3.setText(Helpers.tools.formatPrice(produit.getOldPrix()));
                        // OR keeps the existing paint flags and adds the strike-through.
                        holder.text3.setPaintFlags(holder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.promoIconLayout.setVisibility(View.GONE);
                        holder.text3.setVisibility(View.GONE);
                    }
                    holder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));
                }
                Glide.with(getApplicationContext()).load(produit.getThumb()).into(holder.imageView);
                holder.text1.setText(produit.getNom());
                holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), MainProduitDetail.class);
                        // Passing produit to putExtra compiles only because Produit is
                        // Serializable or Parcelable.
                        intent.putExtra("produit", produit);
                        startActivity(intent);
                    }
                });
                // Hides the bottom spinner once any row binds.
                findViewById(R.id.progress_bar_bottom).setVisibility(View.GONE);

            }

            @Override
            public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View productLayout = LayoutInflater.from(MainFlash.this).inflate(R.layout.ligne_produit, parent, false);
                return new PromoViewHolder(productLayout);
            }
        };
        productRecycler.setHasFixedSize(false);
        productRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        productRecycler.setAdapter(adapter);
        adapter.startListening();
        // Stored so onDestroy can stop it.
        productAdapter = adapter;
    }

    /**
     * Uses searchView and searchRecycler, which exist only after showSearchDialog() has run.
     */
    private void searchProducts(String what) {
        Query query = firestore.collection(Session.personnel.getPays())
                .document("Produit")
                .collection("Collection")
                .whereArrayContains("nom_search", what.toLowerCase());

        // Started before the adapter; this read alone dismisses loadingDialog.
        onSearchLoaded(query);

        PagedList.Config config = new PagedList.Config.Builder().setInitialLoadSizeHint(20).setPageSize(20).setEnablePlaceholders(true).build();
        FirestorePagingOptions.Builder<Produit> optionsBuilder = new FirestorePagingOptions.Builder<Produit>();
        optionsBuilder.setQuery(query, config, Produit.class);
        FirestorePagingOptions<Produit> options = optionsBuilder.build();

        FirestorePagingAdapter<Produit, PromoViewHolder> adapter = new FirestorePagingAdapter<Produit, PromoViewHolder>(options) {
            @Override
            protected void onBindViewHolder(PromoViewHolder holder, int position, Produit produit) {
                if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")) {
                    holder.text3.setVisibility(View.VISIBLE);
                    holder.text3.setText("Commission: " + Helpers.tools.formatPrice(produit.getCommission()));
                    holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    holder.text3.setPadding(10, 5, 5, 5);
                    holder.text2.setText(Helpers.tools.formatPrice(produit.getPrixCom()));
                } else if (Session.personnel.getAffiliationCode() != null) {
                    holder.text3.setVisibility(View.VISIBLE);
                    holder.text3.setText("Commission: " + Helpers.tools.formatPrice(produit.getCommission()));
                    holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                    holder.text3.setPadding(10, 5, 5, 5);
                    holder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));
                } else {
                    if (produit.getPromoCount() != null && produit.getPromoCount() != 0) {
                        holder.promoIconLayout.setVisibility(View.VISIBLE);
                        holder.promoCountText.setText(produit.getPromoCount() + "%");
                        holder.text3.setVisibility(View.VISIBLE);
                        holder.text3.setText(Helpers.tools.formatPrice(produit.getOldPrix()));
                        holder.text3.setPaintFlags(holder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.promoIconLayout.setVisibility(View.GONE);
                        holder.text3.setVisibility(View.GONE);
                    }
                    holder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));
                }
                Glide.with(getApplicationContext()).load(produit.getThumb()).into(holder.imageView);
                holder.text1.setText(produit.getNom());
                holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), MainProduitDetail.class);
                        intent.putExtra("produit", produit);
                        startActivity(intent);
                    }
                });
                // Any bound row hides the empty image, undoing an earlier empty search in the same
                // dialog.
                searchView.findViewById(R.id.iv_empty).setVisibility(View.GONE);

            }

            @Override
            public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View productLayout = LayoutInflater.from(MainFlash.this).inflate(R.layout.ligne_produit, parent, false);
                return new PromoViewHolder(productLayout);
            }
        };
        searchRecycler.setHasFixedSize(false);
        // A plain two-column grid here, unlike the staggered main list.
        searchRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        searchRecycler.setAdapter(adapter);
        // The previous search's adapter is stopped when the new one takes its place, so only the
        // latest search keeps a listener.
        if (searchAdapter != null) {
            searchAdapter.stopListening();
        }
        searchAdapter = adapter;
        adapter.startListening();
    }

    private void initViews() {
        productRecycler = findViewById(R.id.recycler_produit);
        firestore = FirebaseFirestore.getInstance();
    }

    private void showSearchDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppTheme_NoActionBar);
        // searchView and searchRecycler are replaced each time the dialog opens, so later searches
        // target the newest dialog.
        searchView = getLayoutInflater().inflate(R.layout.dialog_search, null);
        builder.setView(searchView);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        searchRecycler = searchView.findViewById(R.id.recycler_search);
        final EditText text = searchView.findViewById(R.id.et_search);
        searchView.findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        searchView.findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String search = text.getText().toString();
                // An empty field does nothing: no progress dialog and no query.
                if (!TextUtils.isEmpty(search)) {
                    // Each click creates a new progress dialog and stores it in loadingDialog,
                    // which onSearchLoaded then dismisses.
                    loadingDialog = Helpers.messages.createProgressDialog(MainFlash.this, "Chargement");
                    loadingDialog.show();
                    searchProducts(search);
                }
            }
        });
        // Touches outside do not close the dialog; the back icon dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void setupListeners() {
        findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap opens a new dialog and repoints searchView and searchRecycler at it.
                showSearchDialog();
            }
        });
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_flash);
        // Must run before loadFlashProducts, whose query and row bindings read Session.personnel.
        AppUtils.loadPersonnelFromPrefs(this);
        initViews();
        setupListeners();
        loadFlashProducts();
    }

    @Override
    protected void onDestroy() {
        // productAdapter is always set in onCreate; searchAdapter exists only after a search,
        // hence the null check.
        productAdapter.stopListening();
        if (searchAdapter != null) {
            searchAdapter.stopListening();
        }
        super.onDestroy();
    }
}
