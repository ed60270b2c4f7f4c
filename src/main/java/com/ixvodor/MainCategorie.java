/*
 * Browses products by category. A horizontal strip of categories is bound live from Firestore, and
 * choosing one loads a two-column grid of products whose categorie array contains that name. A
 * search dialog runs an exact, lowercased lookup on nom_search into a paged grid, while a separate
 * one-shot read decides whether to show the empty icon. Each product row shows a price plus either
 * a commission, a struck-through old price with a promo percentage, or nothing, depending on the
 * session's role and affiliation code. Tapping a row opens the product detail. An adapter is
 * stopped when a newer one replaces it, and onDestroy stops every remaining adapter.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodor.holder.PromoViewHolder;
import com.ixvodor.holder.SelectViewHolder;
import com.ixvodor.model.Categorie;
import com.ixvodor.model.Produit;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.bumptech.glide.Glide;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.firebase.ui.firestore.paging.FirestorePagingAdapter;
import com.firebase.ui.firestore.paging.FirestorePagingOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import common.helpers.Helpers;

public class MainCategorie extends AppCompatActivity {

    private RecyclerView categoryRecyclerView;
    private RecyclerView productRecyclerView;

    private FirebaseFirestore db;
    /**
     * Name of the chosen category. It stays null until the first bind selects position 0, and
     * every bind compares against it to restore the selection marker.
     */
    private String selectedCategory;
    /**
     * Marker view of the row last selected; selectCategory hides it before showing the new one.
     */
    private LinearLayout currentlySelectedCategoryView;
    // The live adapters, stopped when replaced or when the screen is destroyed.
    private FirestoreRecyclerAdapter<Categorie, SelectViewHolder> categoryAdapter;
    private FirestoreRecyclerAdapter<Produit, PromoViewHolder> productAdapter;
    private FirestorePagingAdapter<Produit, PromoViewHolder> searchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_categorie);

        AppUtils.tintStatusBar(this, getWindow(), R.color.custumGreyDark);
        AppUtils.loadPersonnelFromPrefs(this);

        bindViews();
        loadCategories();

        // Ouvrir le dialogue de recherche lorsque l'on clique sur l'icône de recherche
        View searchIcon = findViewById(R.id.iv_search);
        // bindViews has already set a no-op listener on this icon. A view keeps only one click
        // listener, so this one replaces it, and a tap opens the search dialog.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });
    }

    // ---------------------------
    // Initialisation des vues et autres
    // ---------------------------
    private void bindViews() {
        categoryRecyclerView = findViewById(R.id.recycler_categorie);
        productRecyclerView = findViewById(R.id.recycler_produit);

        db = FirebaseFirestore.getInstance();

        // Bouton retour
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Placeholder listener, overwritten in onCreate once bindViews returns.
        View searchIcon = findViewById(R.id.iv_search);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pas d'action ici
            }
        });
    }

    /**
     * Search state shared by showSearchDialog, searchProducts, updateEmptyState and the search
     * binds. Each search replaces loadingDialog, and each newly opened dialog replaces
     * searchDialogView and recyclerViewSearch.
     */
    private AlertDialog loadingDialog;
    private RecyclerView recyclerViewSearch;
    private View searchDialogView;


    /**
     * Runs a one-shot get of the same query used by the paging adapter, only to learn whether it
     * is empty. It shows iv_empty on an empty result but never hides it; the search bind does that
     * whenever a row appears. Both the success and failure paths dismiss the loading dialog, so
     * the spinner lasts as long as this read, not as long as the first page load.
     */
    private void updateEmptyState(@NonNull Query query) {

        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(@NonNull QuerySnapshot queryDocumentSnapshots) {

                if (queryDocumentSnapshots.isEmpty()) {
                    searchDialogView.findViewById(R.id.iv_empty).setVisibility(View.VISIBLE);
                }

                loadingDialog.dismiss();
            }

        }).addOnFailureListener(e -> {
            loadingDialog.dismiss();
            Toast.makeText(MainCategorie.this, "Erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        });
    }

    // ---------------------------
    // Chargement des catégories
    // ---------------------------
    private void loadCategories() {
        // Categories live under a per-country path, pays/Produit/Categorie, with the country taken
        // from the session.
        CollectionReference categoryCollection = db.collection(Session.personnel.getPays())
                .document("Produit").collection("Categorie");

        FirestoreRecyclerOptions.Builder<Categorie> optionsBuilder = new FirestoreRecyclerOptions.Builder<Categorie>();
        // No filter or orderBy is applied, so the strip follows Firestore's default document-id
        // order, and position 0 is the first id.
        optionsBuilder.setQuery(categoryCollection, Categorie.class);
        FirestoreRecyclerOptions<Categorie> options = optionsBuilder.build();

        FirestoreRecyclerAdapter<Categorie, SelectViewHolder> adapter =
                new FirestoreRecyclerAdapter<Categorie, SelectViewHolder>(options) {
                    @Override
                    protected void onBindViewHolder(@NonNull final SelectViewHolder holder, int position, @NonNull final Categorie category) {
                        holder.nameText.setText(category.getNom());
                        // A recycled row may still carry the marker; only the chosen category's row shows it again.
                        holder.selectLayout.setVisibility(View.GONE);

                        if (selectedCategory != null && selectedCategory.equals(category.getNom())) {
                            // Restores the marker when the chosen category's row is bound again.
                            // selectCategory also calls loadProducts, so each such rebind builds a
                            // new product adapter and stops the previous one.
                            selectCategory(holder, category);
                        }

                        // The first category is selected while none is chosen yet, which loads its
                        // products when the strip first appears.
                        if (position == 0 && selectedCategory == null) {
                            selectCategory(holder, category);
                        }

                        holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectCategory(holder, category);
                            }
                        });
                    }

                    @NonNull
                    @Override
                    public SelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View view = LayoutInflater.from(MainCategorie.this)
                                .inflate(R.layout.ligne_categorie_side, parent, false);
                        return new SelectViewHolder(view);
                    }
                };

        categoryRecyclerView.setHasFixedSize(false);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(MainCategorie.this, LinearLayoutManager.HORIZONTAL, false));
        categoryRecyclerView.setAdapter(adapter);
        adapter.startListening();
        // Kept so that onDestroy can stop its listener.
        categoryAdapter = adapter;
    }

    // ---------------------------
    // Chargement des produits par catégorie
    // ---------------------------
    private void loadProducts(String categoryName) {
        // categorie is an array field, so a product listed under several categories appears in the
        // grid of each one.
        Query query = db.collection(Session.personnel.getPays()).document("Produit").collection("Collection").whereArrayContains("categorie", categoryName);
        FirestoreRecyclerOptions<Produit> options = new FirestoreRecyclerOptions.Builder<Produit>()
                .setQuery(query, Produit.class)
                .build();

        FirestoreRecyclerAdapter<Produit, PromoViewHolder> adapter =
                new FirestoreRecyclerAdapter<Produit, PromoViewHolder>(options) {
                    @Override
                    protected void onBindViewHolder(@NonNull PromoViewHolder holder, int position, @NonNull final Produit product) {
                        // Affichage du prix selon le rôle de la session
                        if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")) {
                            holder.text3.setVisibility(View.VISIBLE);
                            holder.text3.setText("Commission: " + Helpers.tools.formatPrice(product.getCommission()));
                            holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                            holder.text3.setPadding(10, 5, 5, 5);
                            holder.text2.setText(Helpers.tools.formatPrice(product.getPrixCom()));
                        } else {
                            if (Session.personnel.getAffiliationCode() != null) {
                                holder.text3.setVisibility(View.VISIBLE);
                                holder.text3.setText("Commission: " + Helpers.tools.formatPrice(product.getCommission()));
                                holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                                holder.text3.setPadding(10, 5, 5, 5);
                            } else {
                                if (product.getPromoCount() != null && product.getPromoCount().intValue() != 0) {
                                    holder.promoIconLayout.setVisibility(View.VISIBLE);
                                    holder.promoCountText.setText(product.getPromoCount() + "%");
                                    holder.text3.setVisibility(View.VISIBLE);
                                    holder.text3.setText(Helpers.tools.formatPrice(product.getOldPrix()));
                                    // The strike-through flag is OR-ed onto the text's existing
                                    // paint flags, not set on its own.
                                    holder.text3.setPaintFlags(holder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                } else {
                                    holder.promoIconLayout.setVisibility(View.GONE);
                                    holder.text3.setVisibility(View.GONE);
                                }
                            }
                            holder.text2.setText(Helpers.tools.formatPrice(product.getPrix()));
                        }
                        // Chargement de l'image du produit
                        Glide.with(getApplicationContext())
                                .load(product.getThumb())
                                .into(holder.imageView);
                        holder.text1.setText(product.getNom());
                        holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), MainProduitDetail.class);
                                // Produit is passed as an intent extra, which requires it to be
                                // Serializable or Parcelable.
                                intent.putExtra("produit", product);
                                startActivity(intent);
                            }
                        });
                    }

                    @NonNull
                    @Override
                    public PromoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View view = LayoutInflater.from(MainCategorie.this).inflate(R.layout.ligne_produit, parent, false);
                        return new PromoViewHolder(view);
                    }
                };

        productRecyclerView.setLayoutManager(new GridLayoutManager(MainCategorie.this, 2));
        productRecyclerView.setAdapter(adapter);
        // The new adapter is attached before the old one stops listening, and only the newest is
        // kept, so a single category query stays live.
        if (productAdapter != null) {
            productAdapter.stopListening();
        }
        productAdapter = adapter;
        adapter.startListening();
    }

    // ---------------------------
    // Affichage et recherche dans le dialogue
    // ---------------------------
    private void showSearchDialog() {
        // Each call inflates a fresh view and stores it in searchDialogView, so updateEmptyState
        // and the search binds always refer to the most recently opened dialog.
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder =
                new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppTheme_NoActionBar);
        searchDialogView = getLayoutInflater().inflate(R.layout.dialog_search, null);
        dialogBuilder.setView(searchDialogView);
        final androidx.appcompat.app.AlertDialog dialog = dialogBuilder.create();

        recyclerViewSearch = searchDialogView.findViewById(R.id.recycler_search);
        final EditText searchField = searchDialogView.findViewById(R.id.et_search);

        // Fermeture du dialogue
        searchDialogView.findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Recherche lors du clic sur l'icône
        searchDialogView.findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = searchField.getText().toString();
                // Empty text does nothing. The text is not trimmed, so " chaise" becomes " chaise"
                // after lowercasing, and the leading space must also be present in the stored
                // entry.
                if (!TextUtils.isEmpty(query)) {
                    // A new progress dialog is created for each search and assigned to the field
                    // that updateEmptyState dismisses.
                    loadingDialog = Helpers.messages.createProgressDialog(MainCategorie.this, "Chargement");
                    loadingDialog.show();
                    searchProducts(query);
                }
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void searchProducts(String query) {
        // Exact equality with one entry of the nom_search list, using the lowercased text. Only a
        // full entry matches, with no prefix or partial search, and the case of the typed text
        // does not matter as long as the nom_search entries are stored in lowercase.
        Query searchQuery = db.collection(Session.personnel.getPays()).document("Produit").collection("Collection")
                .whereArrayContains("nom_search", query.toLowerCase());

        // The emptiness check runs independently of the paged loads started below and finishes on
        // its own schedule.
        updateEmptyState(searchQuery);

        // Pages of 20 documents, with an initial load hint of 20. Placeholders are enabled, so
        // rows can be reserved before their data arrives.
        PagedList.Config pagingConfig = new PagedList.Config.Builder()
                .setInitialLoadSizeHint(20)
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build();

        FirestorePagingOptions<Produit> options = new FirestorePagingOptions.Builder<Produit>()
                .setQuery(searchQuery, pagingConfig, Produit.class)
                .build();

        FirestorePagingAdapter<Produit, PromoViewHolder> searchAdapter =
                new FirestorePagingAdapter<Produit, PromoViewHolder>(options) {
                    @Override
                    protected void onBindViewHolder(@NonNull PromoViewHolder holder, int position, @NonNull final Produit product) {
                        if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")) {
                            holder.text3.setVisibility(View.VISIBLE);
                            holder.text3.setText("Commission: " + Helpers.tools.formatPrice(product.getCommission()));
                            holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                            holder.text3.setPadding(10, 5, 5, 5);
                        } else {
                            if (Session.personnel.getAffiliationCode() != null) {
                                holder.text3.setVisibility(View.VISIBLE);
                                holder.text3.setText("Commission: " + Helpers.tools.formatPrice(product.getCommission()));
                                holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                                holder.text3.setPadding(10, 5, 5, 5);
                            } else if (product.getPromoCount() != null && product.getPromoCount().intValue() != 0) {
                                holder.promoIconLayout.setVisibility(View.VISIBLE);
                                holder.promoCountText.setText(product.getPromoCount() + "%");
                                holder.text3.setVisibility(View.VISIBLE);
                                holder.text3.setText(Helpers.tools.formatPrice(product.getOldPrix()));
                                holder.text3.setPaintFlags(holder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            } else {
                                holder.promoIconLayout.setVisibility(View.GONE);
                                holder.text3.setVisibility(View.GONE);
                            }
                        }
                        // "Commercial".equals stays safe when the role is null. It picks the same
                        // price as the category grid: prixCom for Commercial and prix otherwise.
                        holder.text2.setText(Helpers.tools.formatPrice("Commercial".equals(Session.personnel.getRole()) ? product.getPrixCom() : product.getPrix()));
                        Glide.with(getApplicationContext())
                                .load(product.getThumb())
                                .into(holder.imageView);
                        holder.text1.setText(product.getNom());
                        holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), MainProduitDetail.class);
                                intent.putExtra("produit", product);
                                startActivity(intent);
                            }
                        });
                        // Any bound row hides the empty icon, which also clears an icon left over
                        // from an earlier empty search in the same dialog.
                        searchDialogView.findViewById(R.id.iv_empty).setVisibility(View.GONE);
                    }

                    @NonNull
                    @Override
                    public PromoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View view = getLayoutInflater().inflate(R.layout.ligne_produit, parent, false);
                        return new PromoViewHolder(view);
                    }
                };

        recyclerViewSearch.setHasFixedSize(false);
        recyclerViewSearch.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        recyclerViewSearch.setAdapter(searchAdapter);
        // The local variable shadows the field, hence this. The previous search adapter is stopped
        // and replaced, just as in loadProducts.
        if (this.searchAdapter != null) {
            this.searchAdapter.stopListening();
        }
        this.searchAdapter = searchAdapter;
        searchAdapter.startListening();
    }

    // ---------------------------
    // Sélection d'une catégorie dans la liste des catégories
    // ---------------------------
    private void selectCategory(@NonNull SelectViewHolder holder, @NonNull Categorie category) {
        if (currentlySelectedCategoryView != null) {
            currentlySelectedCategoryView.setVisibility(View.GONE);
        }
        holder.selectLayout.setVisibility(View.VISIBLE);
        currentlySelectedCategoryView = holder.selectLayout;
        selectedCategory = category.getNom();
        LinearLayout container = holder.selectLayout2;
        TextView nameTextView = holder.nameText;
        loadProducts(category.getNom());
    }

    @Override
    protected void onDestroy() {
        // categoryAdapter is set in onCreate and needs no null check. The product and search
        // adapters exist only after a category has been selected or a search has run.
        categoryAdapter.stopListening();
        if (productAdapter != null) {
            productAdapter.stopListening();
        }
        if (searchAdapter != null) {
            searchAdapter.stopListening();
        }
        super.onDestroy();
    }

}
