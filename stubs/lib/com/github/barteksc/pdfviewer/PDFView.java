/*
 * Stand-in for the PDF viewer library, which no registry here serves at the API the app calls.
 * It renders nothing: it hands the bytes to PDFBox to read the page count and the first page's
 * size, and reports them through the listeners on the main thread. Bytes that are no PDF report
 * nothing.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;

public class PDFView extends View {
    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public class Configurator {
        private final byte[] bytes;
        private OnRenderListener onRender;
        private OnPageChangeListener onPageChange;

        private Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator onRender(OnRenderListener onRender) {
            this.onRender = onRender;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChange) {
            this.onPageChange = onPageChange;
            return this;
        }

        public void load() {
            final int pages;
            final PDRectangle size;
            try (PDDocument document = Loader.loadPDF(bytes)) {
                pages = document.getNumberOfPages();
                size = document.getPage(0).getMediaBox();
            } catch (IOException e) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (onRender != null) onRender.onInitiallyRendered(pages, size.getWidth(), size.getHeight());
                    if (onPageChange != null) onPageChange.onPageChanged(0, pages);
                }
            });
        }
    }
}
