package com.jalvibex.library;

import android.os.DeadSystemException;
import android.support.annotation.RequiresApi;

import java.net.UnknownHostException;

public class JalvibexException extends Exception
{
    public enum ErrorType
    {
        /** No error occurred*/
        None,

        /** Indicates the error has occurred due to lack of internet connection */
        NetworkUnavailable,

        /** Indicates the error has occurred due to no initialized Jalvibex session */
        SessionNotInitialized,

        /** Indicates the error has occurred due to invalid specified app token */
        InvalidAppToken,

        /** Indicates that the failure was a DeadSystemException. */
        DeadSystem;

        /**
         * A JalvibexException keeps its own type; an unknown host means no network; anything
         * unrecognised is None.
         */
        public static ErrorType fromThrowable( Throwable throwable )
        {
            if ( throwable instanceof JalvibexException )
            {
                final JalvibexException exception = (JalvibexException) throwable;
                return exception.getErrorType();
            }

            if ( throwable instanceof UnknownHostException )
            {
                return ErrorType.NetworkUnavailable;
            }

            // DeadSystemException exists only on API 24 and up, so the version check must run
            // before the helper is called.
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                    && isDeadSystemException( throwable ) )
            {
                return ErrorType.DeadSystem;
            }

            return ErrorType.None;
        }

        /**
         * Kept in its own method so the class reference stays behind the version check above.
         */
        @RequiresApi( android.os.Build.VERSION_CODES.N )
        private static boolean isDeadSystemException( Throwable throwable )
        {
            return throwable instanceof DeadSystemException;
        }
    }

    public JalvibexException()
    {
        super();
    }

    public JalvibexException(String message)
    {
        super(message);
    }

    public ErrorType getErrorType()
    {
        return errorType;
    }

    public JalvibexException setErrorType(ErrorType errorType)
    {
        this.errorType = errorType;
        return this;
    }

    private ErrorType errorType = ErrorType.None;
}
