package com.lanlerel.Interfaces;

public class GoogleGamesOnlineInterface extends OnlineInterface
{
}
